/*
 * Opens one watch service on a single folder for entry-create and entry-modify events, and lets
 * several threads block on it in processEvents. Each event's file name is resolved against the
 * folder, looked up in the folder's file set under the manager's lock, and passed to that file's
 * FileWatchService through GetChangeAndNotify. Closing the service, through close or through an
 * interrupted thread, ends the loop of every thread waiting on it.
 */
package LansaLor;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;

/**
 * One instance per watched folder, shared by the FileWatchService threads of the files in it.
 * Entries created are watched as well as those modified, since an editor may replace a file.
 */
public class WatchDir {

	private WatchService watcher=null;
	private Path directory=null;

	public WatchDir(Path directory) throws IOException{
		this.directory=directory;
		// Each instance opens its own service from the default file system, and an IOException
		// from opening or registering reaches the caller.
		this.watcher=FileSystems.getDefault().newWatchService();
		directory.register(this.watcher, StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_MODIFY);
	}

	/**
	 * Closes the watch service, so that each thread of the folder returns from processEvents.
	 */
	public void close(){
		try {
			this.watcher.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * fileSet is the folder's live set of registered file paths. Any thread of the folder may take
	 * the event of any file in it. Returns when the calling thread is interrupted, closing the
	 * watch service so that the folder's other threads return too, or when the folder can no
	 * longer be watched.
	 */
	public void processEvents(HashSet<String> fileSet) throws IOException{
		WatchKey key=null;
		String file_name=null;
		while(true){
			try {
				key=this.watcher.take();
			} catch (InterruptedException e) {
				// Closing instead of only returning makes the folder's other threads, blocked in
				// take, get ClosedWatchServiceException and return too.
				this.watcher.close();
				return;
			} catch (ClosedWatchServiceException e) {
				return;
			}
			for (WatchEvent<?> event : key.pollEvents()){
				// An overflow event carries no file name and stands for events that were lost, so
				// there is nothing to resolve.
				if(event.kind()==StandardWatchEventKinds.OVERFLOW){
					continue;
				}
				// For folder "conf" and context "w.properties" this gives "conf/w.properties",
				// which must equal the registered string exactly to be found in fileSet.
				file_name=this.directory.resolve((Path)event.context()).toString();
				// Register and DeRegister change the manager's maps and the services under this lock.
				synchronized(WatchServiceManager.GetInstance()){
					if(fileSet.contains(file_name)){
						WatchServiceManager.GetInstance().GetFileWatchService().get(file_name).GetChangeAndNotify();
					}
				}
			}
			// Without reset the key is never queued again, and false means the key is no longer
			// valid, so the loop ends.
			if(!key.reset()){
				return;
			}
		}
	}
}
