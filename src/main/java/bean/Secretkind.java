/*
 * A category name and the number of secrets in it, filled by Gson and read through getters.
 */
package bean;

/**
 * 秘密分类及该分类下的秘密数，由 Gson 填充。
 */
public class Secretkind {
	private String kind;
	private int count;

	public String getKind() {
		return kind;
	}

	public int getCount() {
		return count;
	}
}
