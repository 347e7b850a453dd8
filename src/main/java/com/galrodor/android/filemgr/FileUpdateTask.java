/*
 * Runs a background check-and-download of a local data folder against a server. doInBackground
 * creates the folders, can fetch file_infos.txt and reload the FileRepository, and can offer to
 * delete obsolete files. It then works out the missing or outdated files and asks whether to
 * download them now or write an HTML page of links for downloading on a PC. Downloads are
 * resumable: each file goes into the temp folder first and is then renamed into the data folder.
 * Dialog state lives in dialogContent, which is also its own lock; copies are published to the
 * Listener on the main thread. queryUser blocks the worker on userResult until setUserResult
 * notifies it.
 */
package com.galrodor.android.filemgr;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.galrodor.android.navdroyd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The result string is a localized message for onFinished; doInBackground returns null on cancel,
 * on a declined question, or when there is nothing more to report.
 */
public class FileUpdateTask extends AsyncTask<Void,FileUpdateTask.DialogContent,String>{
	/**
	 * Describes what the dialog should show: a progress bar, or a question with up to two buttons,
	 * chosen by type.
	 */
	public static class DialogContent{
		public static final int TYPE_NONE=0;
		public static final int TYPE_PROGRESS=1;
		public static final int TYPE_QUERY_USER=2;

		public int type=TYPE_NONE;
		public String text=null;
		public int progress=0;
		public int maxProgress=0;
		public String button1=null;
		public String button2=null;

		/**
		 * A field-by-field copy. Callers take it while holding the dialogContent lock, so the
		 * listener receives a snapshot the worker will not change afterwards.
		 */
		public DialogContent clone(){
			DialogContent result=new DialogContent();
			result.type=type;
			result.text=text;
			result.progress=progress;
			result.maxProgress=maxProgress;
			result.button1=button1;
			result.button2=button2;
			return result;
		}
	}

	/**
	 * These callbacks are reached from onProgressUpdate, onCancelled and onPostExecute, which
	 * AsyncTask runs on the main thread.
	 */
	public static interface Listener{
		void dialogContentChanged(DialogContent content);
		void onCanceled();
		void onFinished(String resultMessage);
	}

	private static final String LOGTAG=FileUpdateTask.class.getSimpleName();

	protected DialogContent dialogContent=new DialogContent();
	protected Listener listener=null;
	/**
	 * Bytes of files already finished in this run. Adding the current file's byte count gives the
	 * progress value, measured against updateSize as maxProgress.
	 */
	protected int downloadProgress=0;

	protected Context context=null;
	/**
	 * Written by setUserResult and read by queryUser. doInBackground treats 0 as abort, 1 as the
	 * first button and any other value as the second button.
	 */
	protected final IntHolder userResult=new IntHolder();

	protected String fileFolder=null;
	protected String tmpFolder=null;
	protected String fileURL=null;
	protected String agent=null;

	/**
	 * Selects how writeLinks builds the offline page. NONE also hides the second "via PC" button.
	 */
	public static final int LINK_TYPE_NONE=0;
	public static final int LINK_TYPE_DIRECT=1;
	public static final int LINK_TYPE_FILEINFO_URL=2;
	public static final int LINK_TYPE_ZIP=3;
	
	protected int offlineLinkType=LINK_TYPE_NONE;
	protected String offlineURL=null;

	protected FileRepository fileRepository=null;
	protected HashSet<String> requiredFiles=null;

	/**
	 * Bit values are combined with OR; for example 1|4 fetches the file infos and then downloads
	 * only missing files.
	 */
	public static final int UPDATE_FLAG_UPDATE_FILEINFOS=1;
	public static final int UPDATE_FLAG_REMOVE_OBSOLETE=2;
	public static final int UPDATE_FLAG_UPDATE_MISSING=4;
	public static final int UPDATE_FLAG_UPDATE_OUTDATED=16;

	protected int updateFlags=0;

	/**
	 * Folders are only created later, in doInBackground.
	 */
	public FileUpdateTask(Application context,int updateFlags,String fileFolder,String tmpFolder,String fileURL){
		this.context=context;
		this.fileFolder=fileFolder;
		this.tmpFolder=tmpFolder;
		this.fileURL=fileURL;
		this.updateFlags=updateFlags;

		fileRepository=new FileRepository(new File(fileFolder));
		initAgent();
	}

	public void setOfflineLinkType(int type){
		offlineLinkType=type;
	}

	public void setOfflineURL(String url){
		offlineURL=url;
	}

	/**
	 * If the package lookup fails, agent stays null and requests go out without a User-Agent
	 * header.
	 */
	public void initAgent(){
		PackageManager pm=context.getPackageManager();
		String pn=context.getPackageName();
		try{
			PackageInfo pi=pm.getPackageInfo(pn,0);
			ApplicationInfo ai=pm.getApplicationInfo(pn,0);
			agent=(String)pm.getApplicationLabel(ai)+" "+pi.versionName+
				" ("+
				Build.BRAND+","+
				Build.MODEL+","+
				Build.DISPLAY+")";
		}
		catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
	}

	public void setRequiredFiles(HashSet<String> requiredFiles){
		this.requiredFiles=requiredFiles;
	}

	public DialogContent getDialogContent(){
		synchronized(dialogContent){
			return dialogContent.clone();
		}
	}

	public void setListener(Listener listener){
		this.listener=listener;
	}

	/**
	 * Clears the dialog first, then stores the answer and wakes the worker that is waiting in
	 * queryUser.
	 */
	public void setUserResult(int result){
		synchronized(dialogContent){
			dialogContent.type=DialogContent.TYPE_NONE;
		}
		synchronized(userResult){
			userResult.value=result;
			userResult.notify();
		}
	}

	@Override
	protected void onPreExecute(){
		Log.i(LOGTAG,"starting update task");
	}

	@Override
	protected void onProgressUpdate(DialogContent... values){
		if(listener!=null)
			listener.dialogContentChanged(values[0]);
	}

	@Override
	protected void onCancelled(){
		Log.i(LOGTAG,"cancelled update task");
		if(listener!=null){
			// Passes the shared object itself rather than a clone.
			dialogContent.type=DialogContent.TYPE_NONE;
			listener.dialogContentChanged(dialogContent);
			listener.onCanceled();
		}
	}

	@Override
	protected void onPostExecute(String message){
		Log.i(LOGTAG,"finished update task: "+message);
		if(listener!=null){
			dialogContent.type=DialogContent.TYPE_NONE;
			listener.dialogContentChanged(dialogContent);
			listener.onFinished(message);
		}
	}

	/**
	 * Called after updateFileInfosFile has run, so an override sees the refreshed repository.
	 */
	protected HashSet<String> resolveRequiredFiles(){
		return requiredFiles;
	}

	@Override
	protected String doInBackground(Void... params){
		try{
			if(isCancelled())
				return null;

			// Each path must be a directory or creatable as one; an existing plain file at either
			// path fails here.
			if(!createFolder(fileFolder) || !createFolder(tmpFolder))
				return context.getString(R.string.update_error_data_folder);

			if(isCancelled())
				return null;

			try{
				HashSet<String> requiredFiles;
				if((updateFlags&UPDATE_FLAG_UPDATE_FILEINFOS)!=0){
					// A single step: maxProgress is 1 and setProgress(1) marks it done.
					setProgressText(R.string.looking_for_updates,1);
					updateFileInfosFile();
					requiredFiles=resolveRequiredFiles();
					setProgress(1);
				}
				else requiredFiles=resolveRequiredFiles();

				// With only the infos flag set, or no flags at all, there is nothing left to do.
				if((updateFlags&~UPDATE_FLAG_UPDATE_FILEINFOS)==0
					|| isCancelled())
					return null;

				BooleanHolder filesRemoved=new BooleanHolder();
				filesRemoved.value=false;

				// Declining the removal ends the task with null and skips any download.
				if((updateFlags&UPDATE_FLAG_REMOVE_OBSOLETE)!=0
					&& !checkRemoveFiles(requiredFiles,filesRemoved))
					return null;

				if((updateFlags&~(UPDATE_FLAG_UPDATE_FILEINFOS|UPDATE_FLAG_REMOVE_OBSOLETE))!=0
					&& !isCancelled()){

					HashSet<String> updateableFiles;
					// OUTDATED takes precedence; without it only missing files are considered.
					if((updateFlags&UPDATE_FLAG_UPDATE_OUTDATED)!=0)
						updateableFiles=fileRepository.getUpdateableFiles(requiredFiles);
					else updateableFiles=fileRepository.getMissingFiles(requiredFiles);
					if(isCancelled())
						return null;

					// After a removal the task reports null rather than "update not required".
					if(updateableFiles.size()==0)
						return filesRemoved.value?null:
							context.getString(R.string.update_not_required);

					// Sum of the server sizes, also used as maxProgress. For example, files of
					// 400, 2048 and 1048576 bytes give 1051024, which is shown as "1" plus the
					// mbytes text.
					int updateSize=0;
					Iterator<String> fileIter=updateableFiles.iterator();
					while(fileIter.hasNext())
						updateSize+=fileRepository.getServerFileInfo(fileIter.next()).size;

					String downloadStr=context.getString(
							offlineLinkType!=LINK_TYPE_NONE?
							R.string.ask_for_download_via_pc:
							R.string.ask_for_download,
							formatDataSize(updateSize),
							fileFolder);
					String viaPcStr=null;
					if(offlineLinkType!=LINK_TYPE_NONE)
						viaPcStr=context.getString(R.string.via_pc);
					// Without an offline link type, button2 is null and the only choices are OK
					// (1) or abort.
					int downloadOption=queryUser(downloadStr,context.getString(android.R.string.ok),viaPcStr);
					if(downloadOption==0)
						return null;

					if(downloadOption==1){
						setProgressText(R.string.downloading_updates,updateSize);
						fileIter=updateableFiles.iterator();

						while(fileIter.hasNext()){
							String filename=fileIter.next();
							FileInfo fileInfo=fileRepository.getServerFileInfo(filename);
							// Failures throw UpdateException, which is caught below and its
							// message returned.
							updateFile(filename,fileInfo);
							if(isCancelled())
								return null;
						}

						if(isCancelled())
							return null;

						return context.getString(R.string.update_successful);
					}
					else return writeLinks(updateableFiles);
				}

				return null;
			}
			catch(UpdateException ue){
				ue.printStackTrace();
				return ue.getMessage();
			}
			catch(Exception e){
				e.printStackTrace();
				return context.getString(R.string.update_failed);
			}
		}
		finally{
			// Stops getDialogContent from reporting a stale dialog once the worker has ended.
			synchronized(dialogContent){
				dialogContent.type=DialogContent.TYPE_NONE;
			}
		}
	}

	/**
	 * Uses truncating division: 1023 gives bytes, and 1536 gives "1" plus the kbytes text.
	 */
	public String formatDataSize(long size){
		return size<1024?Long.toString(size)+" "+context.getString(R.string.bytes):
				size<1*1024*1024?Long.toString(size/1024)+" "+context.getString(R.string.kbytes):
				Long.toString(size/(1024*1024))+" "+context.getString(R.string.mbytes);
	}

	boolean createFolder(String folder){
		File file=new File(folder);
		return file.exists()?file.isDirectory():file.mkdirs();
	}

	/**
	 * True only for a positive answer, i.e. not abort or interruption.
	 */
	boolean queryUser(String text){
		int response=queryUser(text,context.getString(android.R.string.ok),null);
		return response>0;
	}

	// returns the user's choice, or 0 when interrupted
	int queryUser(String text,String button1,String button2){
		synchronized(dialogContent){
			dialogContent.type=DialogContent.TYPE_QUERY_USER;
			dialogContent.text=text;
			dialogContent.button1=button1;
			dialogContent.button2=button2;
		}
		// A TYPE_NONE content is sent first so the listener closes any current dialog before the
		// question appears.
		DialogContent empty=new DialogContent();
		// publish empty content to make sure current dialogs are removed
		publishProgress(empty);

		publishProgress(dialogContent.clone());

		try{
			synchronized(userResult){
				// Blocks until setUserResult calls notify.
				userResult.wait();
			}
		}
		catch(InterruptedException e){
			e.printStackTrace();
			return 0;
		}

		return userResult.value;
	}

	/**
	 * Returns true when nothing is obsolete or when the user agrees to the deletion, and false
	 * when the user declines. filesRemoved becomes true only after files have been deleted.
	 */
	protected boolean checkRemoveFiles(HashSet<String> requiredFiles,BooleanHolder filesRemoved){
		HashSet<String> filesToRemove=fileRepository.getObsoleteFiles(requiredFiles);

		filesRemoved.value=false;
		if(filesToRemove.size()==0)
			return true;

		long size=fileRepository.computeLocalFileSize(filesToRemove);
		if(queryUser(context.getString(R.string.ask_for_remove,formatDataSize(size),fileFolder)))
		{
			Iterator<String> fileIter=filesToRemove.iterator();
			while(fileIter.hasNext()){
				File file=fileRepository.getLocalFile(fileIter.next());
				Log.i(LOGTAG,"remove unused file "+file);
				file.delete();
			}
			filesRemoved.value=true;
			return true;
		}
		else return false;
	}

	protected void updateFileInfosFile() throws Exception{
		// The file is downloaded into the temp folder and then renamed over the data-folder copy,
		// so a partial download never replaces the current infos.
		URL url=new URL(fileURL+"/"+"file_infos.txt");
		HttpURLConnection connection;
		try{
			connection=(HttpURLConnection)url.openConnection();
			if(agent!=null)
				connection.addRequestProperty("User-Agent",agent);
			connection.connect();
		}
		catch(IOException e){
			e.printStackTrace();
			throw new UpdateException(context.getString(R.string.update_error_server));
		}

		// A connection error maps to the server-error text; a reachable server answering anything
		// other than 200 maps to the generic failure text.
		if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK){
			Log.e(LOGTAG,"could not access url "+url);
			connection.disconnect();
			throw new UpdateException(context.getString(R.string.update_failed));
		}

		File tmpFile=new File(tmpFolder,"file_infos.txt");
		FileOutputStream out=new FileOutputStream(tmpFile);
		try{
			InputStream in=connection.getInputStream();
			try{
				copyStream(in,out);
			}
			finally{
				in.close();
			}
		}
		finally{
			out.close();
			connection.disconnect();
		}
		
		File fileInfosFile=new File(fileFolder,"file_infos.txt");
		tmpFile.renameTo(fileInfosFile);
		fileRepository.update();
	}

	public static void copyStream(java.io.InputStream in,java.io.OutputStream out) throws java.io.IOException
	{
		copyStream(in,out,65535);
	}

	public static void copyStream(java.io.InputStream in,java.io.OutputStream out,int blocksize) throws java.io.IOException{
		byte block[]=new byte[blocksize];
		int size;
		// Loops until read returns -1.
		while((size=in.read(block))>=0)
			out.write(block,0,size);
	}

	/**
	 * Resumable per-file download. Example: with a size of 1000 and 400 bytes already in the temp
	 * file, it requests "bytes=400-999" and appends the reply. On success it moves the file into
	 * the data folder and adds the size to downloadProgress.
	 */
	protected void updateFile(String filename,FileInfo fileInfo) throws Exception{
		Log.i(LOGTAG,"update file "+filename);
		File tmpFile=new File(tmpFolder,filename);
		File dataFile=new File(fileFolder,filename);
		// Server-supplied names must not escape either folder, for example through ".." segments.
		if(!isInsideFolder(new File(tmpFolder),tmpFile) || !isInsideFolder(new File(fileFolder),dataFile)){
			Log.e(LOGTAG,"invalid file name "+filename);
			throw new UpdateException(context.getString(R.string.update_failed));
		}
		// lastModified is in milliseconds; dividing by 1000 compares it with the timestamp in
		// seconds. A temp file older than the server copy cannot be resumed.
		if(tmpFile.exists() && tmpFile.lastModified()/1000<fileInfo.timestamp)
			tmpFile.delete();
		int tmpSize=tmpFile.exists()?(int)tmpFile.length():0;
		// Append mode, so resumed bytes follow the ones already kept.
		FileOutputStream tmpOut=new FileOutputStream(tmpFile,true);
		try{

		// A temp file that already has the full size skips the network and goes straight to the
		// rename.
		if(tmpSize<fileInfo.size){
			URL url=new URL(fileURL+"/"+filename);
			URLConnection cn;
			try{
				cn=url.openConnection();
				if(agent!=null)
					cn.addRequestProperty("User-Agent",agent);
				if(tmpSize>0){
					String range="bytes="+tmpSize+"-"+(fileInfo.size-1);
					cn.addRequestProperty("Range",range);
				}
				cn.connect();
				// A server that ignores Range sends the whole file, so the kept bytes are dropped.
				if(tmpSize>0 && cn instanceof HttpURLConnection
					&& ((HttpURLConnection)cn).getResponseCode()==HttpURLConnection.HTTP_OK){
					tmpOut.close();
					tmpOut=new FileOutputStream(tmpFile);
					tmpSize=0;
				}
			}
			catch(IOException e){
				e.printStackTrace();
				throw new UpdateException(context.getString(R.string.update_error_server));
			}

			InputStream stream=cn.getInputStream();
			setProgress(downloadProgress+tmpSize);
			// Returns before the rename, leaving the temp file in place.
			if(stream==null)
				return;

			byte[] buf=new byte[8192];
			int numread;
			int size=tmpSize;
			try{
			while((numread=stream.read(buf))>=0){
				size+=numread;
				setProgress(downloadProgress+size);
				tmpOut.write(buf,0,numread);
				if(isCancelled())
					break;
			}
			}
			finally{
			try{
				stream.close();
			}catch(IOException ignore){

			}
			}
			// On cancel, the partial temp file is kept for a later resume. An oversized file is
			// deleted because it cannot be resumed; a short one is kept.
			if(!isCancelled() && size!=fileInfo.size){
				if(size>fileInfo.size)
					tmpFile.delete();
				Log.e(LOGTAG,"incomplete download of "+filename);
				throw new UpdateException(context.getString(R.string.update_failed));
			}
		}
		}
		finally{
			tmpOut.close();
		}

		if(isCancelled())
			return;

		// The target is deleted first because File.renameTo can fail when the destination already
		// exists on some platforms.
		if(dataFile.exists())
			dataFile.delete();
		tmpFile.renameTo(dataFile);

		downloadProgress+=fileInfo.size;
	}

	/**
	 * Canonical paths resolve ".." segments. The trailing separator stops "/data/foo" from
	 * matching "/data/foobar/x".
	 */
	private static boolean isInsideFolder(File folder,File file) throws IOException{
		String base=folder.getCanonicalPath();
		if(!base.endsWith(File.separator))
			base+=File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Writes an HTML page, named after the app label, to the external storage root. Returns a
	 * localized message naming the file, or the failure text.
	 */
	protected String writeLinks(HashSet<String> updateFiles){
		String linksFilenameFull="";
		try{
			PackageManager pm=context.getPackageManager();
			CharSequence appName=pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(),0));
			String linksFilename=appName+"-downloads.html";
			linksFilenameFull=new File(Environment.getExternalStorageDirectory(),linksFilename).getAbsolutePath();
			PrintWriter writer=new PrintWriter(new FileWriter(linksFilenameFull));
			Iterator<String> fileEntries=updateFiles.iterator();

			writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
			writer.println("<html>");
			writer.println("<head></head>");
			writer.println("<body>");

			// Drops everything up to the first separator after index 0; for example
			// "/sdcard/app/data" becomes "app/data".
			String sdcardFolder=fileFolder.substring(fileFolder.indexOf(File.separator,1)+1);
			writer.println(context.getString(R.string.via_pc_instructions_general,appName));
			writer.println("<p/>");
			if(offlineLinkType==LINK_TYPE_DIRECT || offlineLinkType==LINK_TYPE_FILEINFO_URL)
				writer.println(context.getString(R.string.via_pc_instructions_direct,appName,sdcardFolder));
			else if(offlineLinkType==LINK_TYPE_ZIP)
				writer.println(context.getString(R.string.via_pc_instructions_zip,appName,sdcardFolder));

			writer.println("<p/>");
			if(offlineLinkType==LINK_TYPE_ZIP)
				writeZipUrls(updateFiles,writer);
			else while(fileEntries.hasNext()){
				String filename=fileEntries.next();

				// DIRECT links use offlineURL when it is set, otherwise fileURL. FILEINFO_URL
				// lists only files whose info carries a url.
				if(offlineLinkType==LINK_TYPE_DIRECT){
					String url=(offlineURL!=null?offlineURL:fileURL)+"/"+filename;
					writer.println(
							"<a href=\""+url+"\">"+
							filename+
							"</a><br/>");
				}
				else if(offlineLinkType==LINK_TYPE_FILEINFO_URL){
					FileInfo fileInfo=fileRepository.getServerFileInfo(filename);
					if(fileInfo.url!=null)
						writer.println(
								"<a href=\""+fileInfo.url+"\">"+
								filename+
								"</a><br/>");
				}
			}

			writer.println("</body></html>");
			writer.close();

			return context.getString(R.string.via_pc_written,linksFilename);
		}
		catch(Exception e){
			Log.e(LOGTAG,"Could not write download links to "+linksFilenameFull,e);
			return context.getString(R.string.via_pc_failed);
		}
	}

	/**
	 * Limits on the size and number of files behind a single zip link.
	 */
	private final static int MAX_ZIP_SIZE=500*1000*1000;
	private final static int MAX_ZIP_NUM=32;
	/**
	 * 32 symbols, one for each 5-bit value.
	 */
	char[] code={'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z','1','2','3','4','5','6'};

	public String encode(int index){
		// The low 5 bits come first, then bits 5 to 9; for example index 37 gives 'F' then 'B',
		// i.e. "FB".
		return new String(new char[]{code[index&0x1f],code[(index&0x1f<<5)>>5]});
	}

	/**
	 * Files are grouped into links of offlineURL plus two characters per file. A new group starts
	 * before a file once 32 files are in the group or the size would pass the limit. A single file
	 * over the limit still gets its own group, because the size check needs curNum>0.
	 */
	protected void writeZipUrls(HashSet<String> updateFiles,PrintWriter writer){
		long curSize=0;
		long curNum=0;
		Iterator<String> fileEnum=updateFiles.iterator();
		String url=offlineURL;
		int linkIndex=1;
		while(fileEnum.hasNext()){
			String filename=fileEnum.next();
			FileInfo fileInfo=fileRepository.getServerFileInfo(filename);
			if(curNum>=MAX_ZIP_NUM ||
				(curNum>0 && fileInfo.size+curSize>MAX_ZIP_SIZE)){
				writer.println("<a href=\""+url+".zip\">Link "+linkIndex+"</a><br/>");
				linkIndex++;
				curSize=0;
				curNum=0;
				url=offlineURL;
			}

			url+=encode(fileInfo.index);
			curSize+=fileInfo.size;
			curNum++;
		}

		if(curNum>0)
			writer.println("<a href=\""+url+".zip\">Link "+linkIndex+"</a><br/>");
	}

	/**
	 * Publishes an empty content before the new progress dialog so that any current dialog is
	 * closed first.
	 */
	protected void setProgressText(int id,int maxProgress){
		DialogContent content;
		synchronized(dialogContent){
			dialogContent.type=DialogContent.TYPE_PROGRESS;
			dialogContent.maxProgress=maxProgress;
			dialogContent.text=context.getString(id);
			content=dialogContent.clone();
		}
		DialogContent empty=new DialogContent();
		// publish empty content to make sure current dialogs are removed
		publishProgress(empty);
		publishProgress(content);
	}

	long lastProgressUpdate=0;
	/**
	 * The value is always stored, but publishing happens at most once per second. The first call
	 * publishes because lastProgressUpdate starts at 0, and getDialogContent still sees the latest
	 * value.
	 */
	protected void setProgress(int progress){
		synchronized(dialogContent){
		dialogContent.progress=progress;
		
		long curTime=System.currentTimeMillis();
		if(curTime-lastProgressUpdate>=1000){
			lastProgressUpdate=curTime;
			publishProgress(dialogContent.clone());
		}
		}
	}
}
