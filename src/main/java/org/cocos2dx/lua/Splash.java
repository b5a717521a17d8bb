/*
 * Shows the splash layout, then after a one-second timer decides whether the game's OBB expansion
 * file must be extracted into the app's files/data directory before AppActivity is launched.
 * Extraction is redone whenever the versionName stored in shared preferences is empty or differs
 * from the installed one. The work runs as two passes on background threads linked through the
 * main-thread handler: getResNum counts file entries and posts CACULATE_FINISHED, whose handling
 * starts unZip, which posts UPDATE_MSG after each written file so the progress text can be
 * refreshed. Every path shown, including a missing OBB or an IOException, ends in startGame.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;
import android.widget.TextView;

import com.galberen.skyqlz.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.util.Util;

public class Splash extends Activity{
	/**
	 * Extraction target, assigned by the thread in unzipObbFile before counting starts;
	 * startUnZipObb reads it later, so that assignment must come first.
	 */
	private static String writablePath;
	private static final int UPDATE_MSG=99;
	private static final int CACULATE_FINISHED=98;
	/**
	 * Both counters start at 1, so with N file entries the total becomes N+1 and after k written
	 * files the shown percentage is (k+1)*100/(N+1); for N=3 and k=3 this gives 100.00%.
	 */
	private int totalFileNum = 1;
	private int unzipFileNum = 1;
	private static final String EXP_PATH = "/Android/obb/";
	/**
	 * Preference flag cleared in checkObbUnZip before extraction and set once unZip has read every
	 * entry.
	 */
	private static String UNZIP_KEY = "UNZIP_KEY";
	private static String SETTING_KEY = "shared_setting";
	/**
	 * Holds the installed versionName recorded after the last complete extraction; checkObbUnZip
	 * compares it with getBigVersion on each launch.
	 */
	private static String BIG_VERSION_KEY = "big_version_key";

	public static PackageInfo packageInfo;
	/**
	 * Set in onCreate; getBigVersion reads it statically, so it depends on this activity having
	 * been created.
	 */
	public static Splash instance;
	private TextView initText;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		try {
			packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.activity_main);
		
		initText = findViewById(R.id.init);
		// Created on the thread running onCreate, so messages sent from the worker threads are
		// handled on the main thread, where initText is updated.
		handler = new Handler()
		  {
        @Override
        public void handleMessage(Message msg) 
        { 
          switch(msg.what) 
          {
          case UPDATE_MSG:
          	String tip = getString(R.string.initTip);
      			// Appends the percentage with two decimals to the initTip text, e.g. unzipFileNum
      			// 5 and totalFileNum 8 give 62.50%.
      			tip = tip + String.format("%.2f", unzipFileNum*100.0/totalFileNum*1.0) + "%";
      			initText.setText(tip);
            break;
          case CACULATE_FINISHED:
          	// Extraction starts only after the counting pass posts this, so totalFileNum is final
          	// before any progress is shown.
          	startUnZipObb();
          	break;
          default:
          }
          super.handleMessage(msg);
        }
		  };
		showSplash();
	}
	
	/* 显示Splash */
	public void showSplash(){
		Timer timer=new Timer();
		// Runs checkObbUnZip on the timer's own thread after a 1000 ms delay; the timer cancels
		// itself after this single run.
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				checkObbUnZip();
				
				timer.cancel();
			}
		}, 1000);
	
	}
	/**
	 * 检查obb解压设定：如果大版本号为空或有变化，全部重新解压；否则直接进游戏
	 */
	public void checkObbUnZip() {
		SharedPreferences sp = getSharedPreferences(SETTING_KEY, Context.MODE_PRIVATE);
		String cacheBigVersion = sp.getString(BIG_VERSION_KEY, "");
		String curVersion = getBigVersion();
		System.out.println("checkObbUnZip cacheBigVersion:"+cacheBigVersion);
		System.out.println("checkObbUnZip curVersion:"+curVersion);
		// An empty stored version means no extraction has completed yet; in either case files/data
		// is wiped and extracted again, otherwise the existing files are reused.
		if ("".equals(cacheBigVersion) || !curVersion.equals(cacheBigVersion)) { // 如果大版本号不同，全部重新解压
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(UNZIP_KEY, false);
			editor.commit();

			// 删除当前解压目录，全部重新解压
			String sPath = this.getFilesDir().getAbsolutePath() + "/data/";
			System.out.println("\ufffd\ufffd\u0434\u013f\u00bc:"+sPath);
			// Removes everything left from the previous extraction before the new one starts.
			Util.deleteDirectory(sPath);

			unzipObbFile();
		} else {
			startGame();
		}
	}
	
	private void startUnZipObb(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// Runs on a fresh thread with overwrite on; on an IOException the game starts
					// without recording the version, so the next launch extracts again.
					unZip(getZipPath(), writablePath, true);
				} catch (IOException e) {
					e.printStackTrace();
					startGame();
				}	
			}
		}).start();
	}
	
	/**
	 * 解压obb文件处理  ------需要单独起线程
	 */
	public void unzipObbFile(){
		new Thread()
		{
			public void run() 
			{
				// writablePath为obb文件的解压输出目录
				writablePath = getFilesDir().getAbsolutePath() + "/data/";
				System.out.println("write path is  !!" + writablePath);
		
				try {
					String zipPath = getZipPath();
					// getZipPath returns null when no main OBB is found, and the game then starts
					// with nothing extracted.
					if(zipPath != null){
						System.out.println("obb exists,getResNum...");
						getResNum(zipPath, writablePath, true);
					}else{
						System.out.println("obb not exists,startGame...");
						startGame();
					}	
				} catch (IOException e) {
					e.printStackTrace();
					startGame();
				}
			}
		}.start();
	}
	
	public String getZipPath() {
		 StorageManager mStorageManager = (StorageManager)getSystemService(STORAGE_SERVICE);
		 
		 // The installed versionCode is used as the OBB main version; patch version 0 means no
		 // patch file is looked up.
		 int versionCode = packageInfo.versionCode;

		 try {
			 String[] files=getAPKExpansionFiles(this, versionCode, 0);
	
			 // Mounting is requested asynchronously with no key and the listener only logs the
			 // state; the returned path is the OBB file itself, which unZip reads as a zip.
			 mStorageManager.mountObb(files[0], null, new OnObbStateChangeListener() {
				 @Override
				 public void onObbStateChange(String path, int state) {
				 	 Log.i("OBB", String.format("onObbStateChange:Path [%s] State=%d", path, state));
					 if (state == ERROR_COULD_NOT_MOUNT) {
						 Log.i("OBB", "THIS IS THE ERROR I GET");
					 }
				 }
	        	});
		 
			 return files[0];
		 } catch (Exception e) {
			 // Also reached when the array is empty, since files[0] then throws, so a missing OBB
			 // yields null.
			 return null;
		 }
	}	 
		 
	public void unZip(String zipFile, String path,boolean isOverlayed) throws IOException {
		//首先创建存放解压的目的目录地址
		File unzipFile = new File(path);
		if (!unzipFile.exists()){
			unzipFile.mkdirs();
		}
		// The canonical destination plus a trailing separator is the prefix every accepted entry's
		// canonical path must start with.
		String destPath = unzipFile.getCanonicalPath() + File.separator;
			
		FileInputStream fis=new FileInputStream(zipFile);
		ZipInputStream zis =new ZipInputStream(fis);
		ZipEntry zipEntry = zis.getNextEntry();
		// One 10 MiB buffer is reused for every entry.
		byte[] buffer = new byte[10 * 1024 * 1024];
		while (zipEntry != null) {
			// 跳过会解压到目的目录之外的条目
			if (!new File(path + File.separator + zipEntry.getName()).getCanonicalPath().startsWith(destPath)) {
				// Entries resolving outside the destination, such as names with ../ segments, are
				// skipped without being written or counted.
				zipEntry = zis.getNextEntry();
				continue;
			}
			//如果是文件夹，在目的目录下创建
			if (zipEntry.isDirectory()) {
				File file = new File(path + File.separator + zipEntry.getName());
				System.out.println("zipEntry.getName() isDirectory:"+zipEntry.getName());
				// With isOverlayed false, existing directories and files are left untouched; the
				// only caller passes true, so everything is rewritten.
				if (isOverlayed || !file.exists()){
					file.mkdirs();
				}
			} else {
				File file=new File(path + File.separator + zipEntry.getName());
				if ( isOverlayed || !file.exists()){
					file.getParentFile().mkdirs();
					file.createNewFile();
					FileOutputStream fos=new FileOutputStream(file);
					try {
						int len ;
						// ZipInputStream.read returns data only up to the end of the current
						// entry, so this loop copies exactly one entry.
						while ( (len=zis.read(buffer) )>0){
							fos.write(buffer,0, len);
						}
					} finally {
						fos.close();
					}
					
					// Counted only for written files, matching getResNum, which counts
					// non-directory entries.
					unzipFileNum++;
					System.out.println("here are some info:"+path + File.separator + zipEntry.getName());
					
					System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\u047d\ufffd\u0479:"+unzipFileNum+"\ufffd\u0739\ufffd:"+totalFileNum+"    "+String.format("%.2f", unzipFileNum*100.0/totalFileNum*1.0)+"%");
					
					Message m = new Message();
					m.what = UPDATE_MSG;
					// Posted from the worker thread; the handler recomputes the percentage from
					// the shared counters when it runs.
					handler.sendMessage(m);
					
				}
			}
			zipEntry = zis.getNextEntry();
		}
		zis.close();

		// Completion is recorded only after all entries are read; an exception earlier leaves the
		// stored version unchanged.
		SharedPreferences sp = getSharedPreferences(SETTING_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(UNZIP_KEY, true);
		editor.commit();

		// 保存当前大版本号
		String curVersion = getBigVersion();
		editor.putString(BIG_VERSION_KEY, curVersion);
		editor.commit();
		
		startGame();
	}
	
	/**
	 * Counting pass: reads every entry header once to set totalFileNum, then hands over to unZip
	 * through the handler; the stream is closed even if reading fails.
	 */
	public void getResNum(String zipFile, String path,boolean isOverlayed) throws IOException {
		//首先创建存放解压的目的目录地址
		File unzipFile = new File(path);
		if (!unzipFile.exists()){
			unzipFile.mkdirs();
		}
			
		FileInputStream fis=new FileInputStream(zipFile);
		ZipInputStream zis =new ZipInputStream(fis);
		try {
			ZipEntry zipEntry = zis.getNextEntry();
			while (zipEntry != null) {
				// 只统计文件，不统计文件夹
				if (!zipEntry.isDirectory()) {
					totalFileNum++;
				}
				zipEntry = zis.getNextEntry();
			}
		} finally {
			zis.close();
		}
		System.out.println("\ufffd\u0739\ufffd\u04aa\ufffd\ufffd\u0479\ufffd\u013c\ufffd:"+totalFileNum+"\ufffd\ufffd\ufffd\ufffd");
		
		Message m = new Message();
		m.what = CACULATE_FINISHED;
		handler.sendMessage(m);		
	}

	/**
	 * Builds paths of the form <external
	 * storage>/Android/obb/<package>/main.<version>.<package>.obb, and patch likewise, e.g.
	 * main.11.com.galberen.skyqlz.obb for version code 11. Returns an empty array when storage is
	 * not mounted, the directory is missing or the file is absent.
	 */
	static String[] getAPKExpansionFiles(Context ctx, int mainVersion,int patchVersion) {
		String packageName = ctx.getPackageName();
		Vector<String> ret = new Vector<String>();
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
	       /*
	        * 获取当前obb目录下obb的名字
	        * 如：/Android/obb/<package name>/main.<main-version>.<package name>.obb
	        */
			File root = Environment.getExternalStorageDirectory();
			File expPath = new File(root.toString() + EXP_PATH + packageName);
			if(expPath.exists()){
				if (mainVersion > 0) {
					String strMainPath = expPath + File.separator + "main." + mainVersion + "." + packageName + ".obb";
					System.out.println("strMainPath is "+strMainPath);
					File main = new File(strMainPath);
					if ( main.isFile() ) {
						ret.add(strMainPath);
					}
				}
				if (patchVersion > 0) {
					String strPatchPath = expPath + File.separator + "patch." + patchVersion + "." + packageName + ".obb";
					File patch = new File(strPatchPath);
					if ( patch.isFile() ) {
						ret.add(strPatchPath);
					}
				}
			}else{
				System.out.println("expPath not exists...");
			}
		}
		System.out.println("the array number is "+ret.size());
		
		String[] retArray = new String[ret.size()];
		ret.toArray(retArray);
		return retArray;
	}
	
	public void startGame() {
		// jump to game
		Intent i = new Intent(this, AppActivity.class);
		startActivity(i);
		// Finishing removes the splash so Back does not return to it.
		this.finish();
	}

	/**
	 * Returns the installed versionName, the value stored under BIG_VERSION_KEY after extraction.
	 */
	public static String getBigVersion() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo.versionName;
	}
}
