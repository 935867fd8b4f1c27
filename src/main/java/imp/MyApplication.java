/*
 * Keeps a shared instance and a list of registered activities so that exit can finish all of them.
 * Activities add themselves in onCreate, and the list holds them until exit clears it.
 */
package imp;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开过的 Activity，退出程序时一并关闭。
 */
public class MyApplication extends Application {
	private static MyApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	//单例：清单里注册后由系统创建；没有时自己建一个
	public static synchronized MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	//添加Activity到容器中
	public synchronized void addActivity(Activity activity) {
		// An activity added twice stays in the list once.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	//遍历所有Activity并finish（不调用System.exit）
	public synchronized void exit() {
		for (Activity activity : activityList) {
			// Activities that are already finishing are skipped, so finish is not called on them
			// again.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}
}
