// Stand-in for the game screen: the real AppActivity runs the cocos2d-x engine, which is not rebuilt
// here. It is a plain Activity that opens.
package org.cocos2dx.lua;

import android.app.Activity;

public class AppActivity extends Activity {
}
