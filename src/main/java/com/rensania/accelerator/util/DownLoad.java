/*
 * Downloads an APK over HTTP into the app's external Caches directory and, once every byte has
 * arrived, hands the file to the system package installer. startDownLoad runs CreateHttpConnet,
 * AnalyseDownLoadInfo and MakeFilePaht in that order, then a blocking read loop, so it must run
 * off the main thread. Each step stores its result in instance fields (connection, streams,
 * lengths, file) that later steps read. StopDownLoad closes everything and deletes a partial file,
 * and ErrorStopDownLoad calls it before logging a failure code. Progress goes to the
 * IDownLoadProgress callback given to the constructor.
 */
package com.rensania.accelerator.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoad
{
	private static final String TAG = "DownLoad";
	
	// 断开连接错误编号
	private static final int DOWNLOAD_CURROR_ERROR 			= 0;				// 下载路径配置错误
	/**
	 * Failure codes passed to ErrorStopDownLoad, which maps each one to a log message.
	 */
	private static final int DOWNLOAD_URL_CREATE_ERROR 		= 1;				// 创建下载链接失败
	private static final int DOWNLOAD_DATA_DOWNLOAD_ERROR 	= 2;				// 获取下载信息失败
	private static final int DOWNLOAD_SDCARD_CREATE_ERROR 	= 3;				// sdcard创建失败
	private static final int DOWNLOAD_FILE_PAHT_CREATE_ERROR= 4;				// 创建保存路径接失败
	private static final int DOWNLOAD_DATA_ERROR 			= 5;				// 下载数据失败


    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    public static void verifyStoragePermissions(Activity activity) {
    }




	/**
	 * Connect timeout in milliseconds, applied in CreateHttpConnet.
	 */
	private int timeoutConnection 	= 5000;
	public String SDCardPath 		= "";
	public String FilePath 			= "";// Save File Path like:/sdcard/test/kk.apk
	public String SaveFullPath 		= "";// Save File Full Path like:/sdcard/test/kk.apk
	private String FileName 		= "";
	/**
	 * TotalLenght comes from the Content-Length header and CurrentLenght counts bytes written;
	 * both startDownLoad and StopDownLoad compare them to decide success.
	 */
	private long TotalLenght 		= 0;// 原始长度
	private long CurrentLenght 		= 0;// 当前长度
	/**
	 * Set by StopDownLoad; the read loop in startDownLoad checks it before each chunk.
	 */
	private boolean isStop			= false;// 停止下载
	public File SaveFile 			= null;

	private HttpURLConnection httpConnection = null;
	private InputStream inputStream = null;
	private FileOutputStream fostream = null;
	
	private Context context;

	public DownLoad(Context context, IDownLoadProgress DownLoadProgress)
	{
		this.context = context;
		m_DownLoadProgress = DownLoadProgress;
	}
	
	//创建下载链接
	public boolean CreateHttpConnet(java.net.URL url) throws IOException
	{
		int nReturnCode = 200;
		httpConnection = (HttpURLConnection) url.openConnection();
		LogUtis.e("CreateHttpConnet","----------0-----------");

		httpConnection.setConnectTimeout(timeoutConnection);
		inputStream = httpConnection.getInputStream();

		LogUtis.e("CreateHttpConnet","----------1-----------");

		httpConnection.connect();
		LogUtis.e("CreateHttpConnet","----------2-----------");

		// Any status of 300 or above counts as failure, and startDownLoad then reports
		// DOWNLOAD_URL_CREATE_ERROR.
		nReturnCode = httpConnection.getResponseCode();
		LogUtis.e("CreateHttpConnet",nReturnCode +"--" );

		if (nReturnCode >= 300)
			return false;
		
		return true;
	}
	
	//分析下载链接
	public boolean AnalyseDownLoadInfo(String strOriginalURL)
	{
		// Get file total lenght
		TotalLenght = httpConnection.getContentLength();
		
		// An unknown length (-1) or zero fails, because the progress percentage and the final
		// completeness check both need a positive total.
		if (TotalLenght <= 0)
			return false;
		
		// Get File Name
		FileName = getFileName(strOriginalURL);
		
		if (FileName == null || FileName.equals(""))
		{
			String fileType = FileName.substring(FileName.lastIndexOf(".") + 1, FileName.length()).toLowerCase();
			if(!fileType.equals("apk"))
				return false;
		}
		
		return true;
	}
	
	//获得SD卡剩余空间大小
	public static long getSdCardSurplusSize(String strPath)
	{
		// Free bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes
		// gives 4096000.
		StatFs statFs = new StatFs(strPath);
		// 获取SDCard上每个block的SIZE
		long blockSizeLong = statFs.getBlockSize();
		// 获取SDCard上可用的BLOCK数
		long blockCountLong = statFs.getAvailableBlocks();
		// 计算并返回 SDCard 的可用空间大小
		return blockCountLong * blockSizeLong;
	}
	
	//获取SD卡路径
	public String getSDPath()
	{
		//外部存储应用专属目录下的Caches目录
		File sdDir = context.getExternalFilesDir("Caches");

		// Returns null when external storage is unavailable; MakeFilePaht then leaves SaveFullPath
		// unchanged.
		if (sdDir != null)
			return sdDir.toString();
		else
			return null;
	}
	
	public boolean MakeFilePaht()
	{
		// 先创建路径
		SDCardPath = getSDPath();
		if (SDCardPath != null && !SDCardPath.equals(""))
			SaveFullPath = SDCardPath + "/" + FileName;

		// Opening the FileOutputStream creates or truncates the file. On failure this returns
		// false and startDownLoad reports DOWNLOAD_FILE_PAHT_CREATE_ERROR.
		SaveFile = new File(SaveFullPath);
		if (SaveFile != null)
		{
			try
			{
				fostream = new FileOutputStream(SaveFile);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return SaveFile != null;
	}
	
	/**
	 * strSavePath only has to be non-empty and is stored in FilePath; the file itself is written
	 * under getSDPath.
	 */
	public boolean startDownLoad(String strDownloadURL, String strSavePath)
	{
		int perc = 0;

		// make sure get parameter
		try
		{
			// 获取下载链接
			if (strDownloadURL == null || strSavePath == null || strDownloadURL.equals("") || strSavePath.equals(""))
			{
				ErrorStopDownLoad(DOWNLOAD_CURROR_ERROR);
				return false;
			}
			
			URL url = new URL(strDownloadURL);
			FilePath = strSavePath;
			// 建立连接
			if (!CreateHttpConnet(url))
			{
				ErrorStopDownLoad(DOWNLOAD_URL_CREATE_ERROR);
				return false;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			ErrorStopDownLoad(DOWNLOAD_URL_CREATE_ERROR);
			return false;
		}
		
		// 分析获取下载链接
		if (!AnalyseDownLoadInfo(strDownloadURL))
		{
			ErrorStopDownLoad(DOWNLOAD_DATA_DOWNLOAD_ERROR);
			return false;
		}
		
		// 创建保存路径
		if (!MakeFilePaht()){
			ErrorStopDownLoad(DOWNLOAD_FILE_PAHT_CREATE_ERROR);
			return false;
		}

		// 开始下载
		while ((!isStop) && inputStream != null && fostream != null){
			byte buf[] = new byte[1024];
			int numread = 0;// item length
			try
			{
				numread = inputStream.read(buf); 
				if (numread <= 0)
				{
					break;
				}
				fostream.write(buf, 0, numread);
				LogUtis.e("TotalLenght--" ,numread+"");
			}
			catch (IOException e)
			{
				// After a read error the streams are closed and isStop is set, so the loop exits
				// and the length check below returns false.
				ErrorStopDownLoad(DOWNLOAD_DATA_ERROR);
			}

			if (TotalLenght != 0){
				// 下载进度显示
				perc 			= (int) (((CurrentLenght + numread) * 100) / TotalLenght);
				CurrentLenght 	+= numread;
				if(m_DownLoadProgress != null)
					m_DownLoadProgress.onUpdate(perc, (CurrentLenght + "/" + TotalLenght));
				LogUtis.e("TotalLenght--" ,CurrentLenght+"");

			}
		}
		
		// Stopping before the check closes the output stream, so the file is complete on disk
		// before the installer opens it; a short download is deleted inside StopDownLoad.
		StopDownLoad();
		if (CurrentLenght == TotalLenght)
		{
			openFile(SaveFullPath);
			return true;
		}
		return false;
	}

	//停止下载
	public void StopDownLoad()
	{
		isStop = true;
		try
		{
			if (httpConnection != null)
				httpConnection.disconnect();
			if (fostream != null)
				fostream.close();
			if (inputStream != null)
				inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even when closing throws, so a partial file is removed whenever the byte counts
			// differ.
			if (SaveFile != null && SaveFile.exists() && CurrentLenght != TotalLenght)
			{
				// 下载失败，删除下载文件
				SaveFile.delete();
			}

			httpConnection 	= null;
			fostream 		= null;
			inputStream 	= null;
		}
	}
	//下载连接错误
	protected void ErrorStopDownLoad(int StopType)
	{
		// Resources are released first and the code is then only logged; the caller still returns
		// false on its own.
		StopDownLoad();
		switch (StopType)
		{
			case DOWNLOAD_CURROR_ERROR:
				Log.d(TAG, "下载路径配置错误！");
				break;
			case DOWNLOAD_URL_CREATE_ERROR:
				Log.d(TAG, "创建下载链接失败！");
				break;
			case DOWNLOAD_DATA_DOWNLOAD_ERROR:
				Log.d(TAG, "获取下载信息失败！");
				break;
			case DOWNLOAD_SDCARD_CREATE_ERROR:
				Log.d(TAG, "SDCARD检测失败！");
				break;
			case DOWNLOAD_FILE_PAHT_CREATE_ERROR:
				Log.d(TAG, "创建保存路径接失败！");
				break;
			case DOWNLOAD_DATA_ERROR:
				Log.d(TAG, "下载数据失败！");
				break;
			default:
				Log.d(TAG, "未知错误！");
				break;
		}
	}

	// Get FileName
	private String getFileName(String strURL)
	{
		 // 重命名文件
        return "accelerator"+System.currentTimeMillis() + ".apk";
	}

	/**
	 * Implemented by the caller. onUpdate gets the percentage and a "written/total" byte string,
	 * and is called on the downloading thread.
	 */
	public interface IDownLoadProgress
	{
		public void onUpdate(int nProgress, String strProgress);
	}
	// Download progress
	IDownLoadProgress m_DownLoadProgress;



	/**
	 * 打开.apk文件
	 */
	private void openFile(final String fileName) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
		File apkFile = new File(fileName);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
			//参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致,参数3  共享的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, "com.rensania.accelerator.fileprovider", apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		} else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
		// startActivity is posted to the main looper so the installer launches from the UI thread;
		// FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				//需要放到主线程来
				LogUtis.e("openFile",fileName+"startActivity111111111" );

				context.startActivity(intent);
			}
		});
    }



}
