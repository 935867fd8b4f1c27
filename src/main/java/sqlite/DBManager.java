package sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one open database for the life of the object; every method uses it until closeDB, and
 * after that calls on db fail.
 */
public class DBManager {
	private DBHelper helper;
	private SQLiteDatabase db;
	//初始化
	public DBManager(Context context) {
		helper = new DBHelper(context);
		//因为getWritableDatabase内部调用了mContext.openOrCreateDatabase(mName, 0, mFactory); 
		//所以要确保context已初始化,我们可以把实例化DBManager的步骤放在Activity的onCreate里  
		db = helper.getWritableDatabase();
	}
	//保存私信
	public void add(List<PrivateLetter> privateLetters){
		db.beginTransaction();  //开始事务
		try {
			for(PrivateLetter privateLetter:privateLetters){
				  // Values are positional and must follow the onCreate column order; null for id
				  // lets AUTOINCREMENT assign it. The whole list is one transaction, so one
				  // failing row discards every row, and an empty list writes nothing.
				  db.execSQL("INSERT INTO privateLetter VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 
						  new Object[]{privateLetter.username,
		      				 		privateLetter.recipitent,
		      				 		privateLetter.secretId,
				      				privateLetter.title,
		      				 		privateLetter.content,
				      				privateLetter.kind,
				      				privateLetter.isOnline,
				      				privateLetter.weight,
				      				privateLetter.date   		      				 		   
		      }); 
			}
			// Must stay the last step in the try; an exception before it makes endTransaction roll
			// back.
			db.setTransactionSuccessful();  //设置事务标志为成功，当结束事务时就会提交事务
		} finally {
            db.endTransaction(); // 结束事务
        }
	}
	//修改标题
	public void updateTitle(PrivateLetter privateLetter){
		ContentValues cv = new ContentValues();
	    cv.put("title", privateLetter.title); //这里设置修改的字段
	    db.update("privateLetter", cv, "id = ?", new String[]{String.valueOf(privateLetter.id)}); //参数1 是要更新的表名 参数2 是一个ContentValeus对象 参数3 是where语句 参数4 是占位符的值
	}
	//删除记录
	public void deleteOldPrivateLetter(PrivateLetter privateLetter) {
		//删除条件
		String whereClause = "id = ?";
	    String[] whereArgs = {String.valueOf(privateLetter.id)};		
		db.delete("privateLetter", whereClause, whereArgs);
	}
	
	//删除该用户与其他人的所有记录
	public boolean deleteLettersByUsername(String myUsername) {	
		// Removes letters in both directions. Returns true only if at least one row was deleted.
		String where = "username=? OR recipitent=?"; 
		String[] whereValue = {myUsername, myUsername };
		return db.delete("privateLetter", where, whereValue) > 0;
	}
	
	//删除主题
	public boolean deleteSelfLetter(String myself) {	
		// Matches only letters where the user is both sender and recipient.
		String where = "username=? AND recipitent=?"; 
		String[] whereValue = {myself, myself };
		return db.delete("privateLetter", where, whereValue) > 0;
	}
	
	/*删除一条记录*/
	public boolean deleteById(String id){
		  String where = "id=?";
		  String[] whereValue ={ id };
		  return db.delete("privateLetter", where, whereValue) >0;
	}
			
	/**
	 * All four fields must match exactly, so there may be several rows. The caller must close the
	 * returned cursor.
	 */
	public Cursor getTheLetterCursor(String username, String recipitent,String content, String date){
		Cursor c = db.rawQuery("SELECT * FROM privateLetter WHERE username = ? AND recipitent =? AND content=? AND date=?",
				new String[] { username, recipitent, content, date });
		return c;
	}
	/**
	 * Returns an empty list when nothing matches; the cursor is closed here.
	 */
	public List<PrivateLetter> getTheLetter( String username, String recipitent, String content, String date) {
		Cursor c = getTheLetterCursor( username, recipitent, content, date);
		ArrayList<PrivateLetter> privateLetters = new ArrayList<PrivateLetter>();
		while (c.moveToNext()) {
			PrivateLetter privateLetter = new PrivateLetter();
			privateLetter.id = c.getInt(c.getColumnIndex("id"));				
			privateLetter.username = c.getString(c.getColumnIndex("username"));
			privateLetter.recipitent = c.getString(c.getColumnIndex("recipitent"));
			privateLetter.secretId = c.getString(c.getColumnIndex("secretId"));
			privateLetter.title = c.getString(c.getColumnIndex("title"));
			privateLetter.content = c.getString(c.getColumnIndex("content"));	
			privateLetter.kind = c.getString(c.getColumnIndex("kind"));	
			privateLetter.isOnline = c.getInt(c.getColumnIndex("isOnline"));
			privateLetter.weight = c.getInt(c.getColumnIndex("weight"));	
			privateLetter.date = c.getString(c.getColumnIndex("date"));				
			privateLetters.add(privateLetter); // 添加到集合
		}
		c.close();
		return privateLetters; // 返回集合
	}
	/**
	 * Newest first, by id.
	 */
	public List<PrivateLetter> query() {
		ArrayList<PrivateLetter> privateLetters = new ArrayList<PrivateLetter>();
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			PrivateLetter privateLetter = new PrivateLetter();
			privateLetter.id = c.getInt(c.getColumnIndex("id"));				
			privateLetter.username = c.getString(c.getColumnIndex("username"));
			privateLetter.recipitent = c.getString(c.getColumnIndex("recipitent"));
			privateLetter.secretId = c.getString(c.getColumnIndex("secretId"));
			privateLetter.title = c.getString(c.getColumnIndex("title"));
			privateLetter.content = c.getString(c.getColumnIndex("content"));	
			privateLetter.kind = c.getString(c.getColumnIndex("kind"));	
			privateLetter.isOnline = c.getInt(c.getColumnIndex("isOnline"));
			privateLetter.weight = c.getInt(c.getColumnIndex("weight"));	
			privateLetter.date = c.getString(c.getColumnIndex("date"));				
			privateLetters.add(privateLetter); // 添加到集合
		}
		c.close();
		return privateLetters; // 返回集合
	}
	//获取最后一条私信
	public List<PrivateLetter> queryLastPrivates() {
		ArrayList<PrivateLetter> privateLetters = new ArrayList<PrivateLetter>();
		Cursor c = queryTheKindCursor();
		while (c.moveToNext()) {
			PrivateLetter privateLetter = new PrivateLetter();
			String username =  c.getString(c.getColumnIndex("username")); 
			// Newest letter from this sender whose isOnline is not 1; a sender whose letters all
			// have isOnline 1 adds nothing. LIMIT 1 means privateLetter is filled at most once.
			Cursor last_c = queryTheLastLetter(username);
			while(last_c.moveToNext()){
				privateLetter.id = last_c.getInt(last_c.getColumnIndex("id"));				
				privateLetter.username = last_c.getString(last_c.getColumnIndex("username"));
				privateLetter.recipitent = last_c.getString(last_c.getColumnIndex("recipitent"));
				privateLetter.secretId = last_c.getString(last_c.getColumnIndex("secretId"));
				privateLetter.title = last_c.getString(last_c.getColumnIndex("title"));
				privateLetter.content = last_c.getString(last_c.getColumnIndex("content"));	
				privateLetter.kind = last_c.getString(last_c.getColumnIndex("kind"));	
				privateLetter.isOnline = last_c.getInt(last_c.getColumnIndex("isOnline"));
				privateLetter.weight = last_c.getInt(last_c.getColumnIndex("weight"));	
				privateLetter.date = last_c.getString(last_c.getColumnIndex("date"));				
				privateLetters.add(privateLetter); // 添加到集合
			}
			last_c.close();
		}
		c.close();
		return privateLetters; // 返回集合
	}
	
	//判断用户发出的私信有没有回复
	public List<PrivateLetter> queryUserSendOnlyOne(String username) {
		ArrayList<PrivateLetter> privateLetters = new ArrayList<PrivateLetter>();
		Cursor c = db.rawQuery("SELECT DISTINCT recipitent FROM privateLetter WHERE username= ? ORDER BY ID DESC", new String[] {username});
		while (c.moveToNext()) {		
			PrivateLetter privateLetter = new PrivateLetter();
			String recipitent =  c.getString(c.getColumnIndex("recipitent")); 
			// The recipient's name is bound as username, so this counts letters that recipient has
			// sent; only its row count is used.
			Cursor c_count = db.rawQuery("SELECT * FROM privateLetter WHERE username= ? ORDER BY ID DESC", new String[] {recipitent});
			//判断用户是否有回复私信
			if(c_count.getCount() <=0){
				
				// Reached only for recipients who have sent nothing. The newest letter to them is
				// taken from any sender, not only from username.
				Cursor c_privates = db.rawQuery("SELECT * FROM privateLetter WHERE recipitent= ? ORDER BY ID DESC LIMIT 1", new String[] {recipitent});
				while(c_privates.moveToNext()){
					privateLetter.id = c_privates.getInt(c_privates.getColumnIndex("id"));				
					privateLetter.username = c_privates.getString(c_privates.getColumnIndex("username"));
					privateLetter.recipitent = c_privates.getString(c_privates.getColumnIndex("recipitent"));
					privateLetter.secretId = c_privates.getString(c_privates.getColumnIndex("secretId"));
					privateLetter.title = c_privates.getString(c_privates.getColumnIndex("title"));
					privateLetter.content = c_privates.getString(c_privates.getColumnIndex("content"));	
					privateLetter.kind = c_privates.getString(c_privates.getColumnIndex("kind"));	
					privateLetter.isOnline = c_privates.getInt(c_privates.getColumnIndex("isOnline"));
					privateLetter.weight = c_privates.getInt(c_privates.getColumnIndex("weight"));	
					privateLetter.date = c_privates.getString(c_privates.getColumnIndex("date"));				
					privateLetters.add(privateLetter); // 添加到集合
				}
				c_privates.close();
			}
			c_count.close();
		}
		c.close();
		return privateLetters; // 返回集合
	}
	
	//查询所有发信人
	public Cursor queryTheKindCursor(){
		Cursor c = db.rawQuery("SELECT DISTINCT username FROM privateLetter ORDER BY ID  DESC", null);
		return c;
	}
	
	//查询该用户最后一条私信
	public Cursor queryTheLastLetter(String username){
		Cursor c = db.rawQuery("SELECT * FROM privateLetter WHERE username = ? AND isOnline !=1  ORDER BY ID  DESC LIMIT 1", 
				new String[] { username });
		return c;
	}


	//判断是否有未读私信
	public boolean hasNewLetter(){
		boolean f = false;
		// weight 0 means unread and updateWeight sets it to 1. count(*) always returns exactly one
		// row, so the moveToNext check only guards against an empty cursor.
		Cursor cursor = db.rawQuery("SELECT count(*) FROM privateLetter WHERE weight = 0", null);
        if(cursor.moveToNext()){
            if(cursor.getLong(0)>0){
            	f = true;
            }
        }
        cursor.close();
        return f;
	}
	
	//修改私信的阅读权重
	public void updateWeight(PrivateLetter privateLetter){
		ContentValues cv = new ContentValues();
	    cv.put("weight", 1); //这里设置修改的字段
	    // Only this row changes, matched by its id.
	    db.update("privateLetter", cv, "id = ?", new String[] { String.valueOf(privateLetter.id)}); //参数1 是要更新的表名 参数2 是一个ContentValeus对象 参数3 是where语句 参数4 是占位符的值
	}
	
	//=====================================拿出聊天记录
	//根据id拿出该聊天的记录
	public List<PrivateLetter> queryUserPrivates(String id) {
		ArrayList<PrivateLetter> privateLetters = new ArrayList<PrivateLetter>();
		// An unknown id yields two empty names, which then match only rows stored with empty
		// names.
		String[] uses = queryTheUsername(id);
		Cursor c = queryTheUserPrivates(uses);
		while (c.moveToNext()) {
			PrivateLetter privateLetter = new PrivateLetter();
			privateLetter.id = c.getInt(c.getColumnIndex("id"));				
			privateLetter.username = c.getString(c.getColumnIndex("username"));
			privateLetter.recipitent = c.getString(c.getColumnIndex("recipitent"));
			privateLetter.secretId = c.getString(c.getColumnIndex("secretId"));
			privateLetter.title = c.getString(c.getColumnIndex("title"));
			privateLetter.content = c.getString(c.getColumnIndex("content"));	
			privateLetter.kind = c.getString(c.getColumnIndex("kind"));	
			privateLetter.isOnline = c.getInt(c.getColumnIndex("isOnline"));
			privateLetter.weight = c.getInt(c.getColumnIndex("weight"));	
			privateLetter.date = c.getString(c.getColumnIndex("date"));				
			privateLetters.add(privateLetter); // 添加到集合
		}
		c.close();
		return privateLetters; // 返回集合
	}
	
	//根据id拿出用户信息
	public String[] queryTheUsername(String id){
		String username = "";
		String recipitent = "";
		Cursor c = db.rawQuery("SELECT username,recipitent FROM privateLetter WHERE id = ?", 
				new String[] { id});
		// id is the primary key, so at most one row is read here.
		while (c.moveToNext()) {
			username =  c.getString(c.getColumnIndex("username")); 
			recipitent =  c.getString(c.getColumnIndex("recipitent")); 
		}		
		c.close();
		return new String[]{username, recipitent};
	}
	
	//查询用户之间的来往记录
	public Cursor queryTheUserPrivates(String[] uses){
		// AND binds tighter than OR, so this matches letters sent either way between the two
		// users. There is no ORDER BY, so rows come in whatever order SQLite returns them.
		Cursor c = db.rawQuery("SELECT * FROM privateLetter WHERE username = ? AND recipitent =? OR username = ? AND recipitent =?",
				new String[] { uses[0], uses[1] ,uses[1], uses[0] });
		return c;
	}
	
	
	//查询所有信件
	public Cursor queryTheCursor(){
		Cursor c = db.rawQuery("SELECT * FROM privateLetter ORDER BY ID  DESC", null);
		return c;
	}

	//关闭数据库
	public void closeDB() {
		// 释放数据库资源
		db.close();
	}
}
