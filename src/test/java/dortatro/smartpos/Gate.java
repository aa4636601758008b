package dortatro.smartpos;

import org.robolectric.RuntimeEnvironment;

import dortatro.info.AppInfo;

/** Where tries begin: behind LoadAct's licence check, with the state it leaves for a genuine user. */
public class Gate {
	public static AppInfo behindLicence() {
		AppInfo app = (AppInfo) RuntimeEnvironment.getApplication();
		app.initCommonInfoClass();
		app.getDevice().setApplicationVersion(app);
		app.getDevice().setUUID(app);
		app.setDemoUser(false);
		AppInfo.getNetwork().setConnection(true);
		return app;
	}
}
