package sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "dalveren.db";
    /**
     * Raising this makes onUpgrade run on devices holding an older file; DBManager.add inserts
     * exactly ten positional values, so the table's column count after any upgrade must still
     * match.
     */
    private static final int DATABASE_VERSION = 1;
 
    public DBHelper(Context context) {
        //CursorFactory设置为null,使用默认值
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    //数据库第一次被创建时onCreate会被调用
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	//私信的记录
        db.execSQL("CREATE TABLE IF NOT EXISTS privateLetter"
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"  //id
                + "username VARCHAR,"    //用户名
                + "recipitent VARCHAR,"  //收信人
                + "secretId VARCHAR,"
                + "title TEXT,"
                + "content TEXT,"
                + "kind VARCHAR,"
                + "isOnline INTEGER,"
                + "weight INTEGER,"		//是否已经查看
                + "date VARCHAR"
                + ")");
    }
 
    //如果DATABASE_VERSION值被改为2,系统发现现有数据库版本不同,即会调用onUpgrade
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for every upgrade whatever oldVersion is; tables made by onCreate never get the
        // other column.
        db.execSQL("ALTER TABLE privateLetter ADD COLUMN other STRING");
    }
}
