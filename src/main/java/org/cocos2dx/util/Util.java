/*
 * Recursive deletion helpers: deleteDirectory removes a tree depth-first, calling deleteFile for
 * plain files and itself for subdirectories.
 */
package org.cocos2dx.util;

import java.io.File;

public class Util {
	
	/**
	 * 删除单个文件
	 * @param   sPath    被删除文件的文件名
	 * @return 路径为已存在的文件时返回true，否则返回false
	 */
	public static boolean deleteFile(String sPath) {
		Boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且存在则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
			// Reports true whenever the path was an existing file, whatever file.delete()
			// returned.
			flag = true;
		}
		return flag;
	}

	/**
	 * 删除目录及其下的所有文件
	 * @param   sPath    被删除目录的路径
	 * @return  目录删除成功返回true，否则返回false
	 */
	public static boolean deleteDirectory(String sPath) {
		
		if(sPath == null){
			System.out.println("sPath is null in deleteDirectory");
			return false;
		}
		
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			// A missing path or a plain file gives false, so a first run with no data directory
			// just returns false.
			return false;
		}
		Boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		// Stops at the first child that cannot be removed, leaving the rest and this directory in
		// place.
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag) {
					break;
				}
			} // 删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag) {
					break;
				}
			}
		}
		if (!flag) {
			return false;
		}
		// 删除当前目录
		if (dirFile.delete()) {
			// Reached only if every child was removed.
			return true;
		} else {
			return false;
		}
	}
}
