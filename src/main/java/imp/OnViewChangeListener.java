/*
 * Callback declaring OnViewChange, which receives one int view value.
 */
package imp;

public interface OnViewChangeListener {
	void OnViewChange(int view);
}
