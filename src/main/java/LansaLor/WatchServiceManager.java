package LansaLor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.configuration.ConfigurationException;

/**
 * This class is responsible for creating instances of FileWatchService for each file and starting
 * the watch operation for each of them.
 * 
 * */

public class WatchServiceManager {

	
	/**
	 * 
	 * This is a Singleton class and the GetInstance() method
	 * will return the static object to this class.
	 *  
	 * */
	public static WatchServiceManager manager=new WatchServiceManager();
	/**
	 * Every FileWatchService thread reaches its directory watcher through this one instance.
	 */
	public static WatchServiceManager GetInstance(){
		return manager; 
		
	}

	
	/** 
	 * file_WatchServiceMap holds a key-value pair, <file_name,FileWatchService>
	 * i.e, it helps to hold the FileWatchService objects against a file name
	 * */
	private HashMap<String,FileWatchService> file_WatchServiceMap=new HashMap<String,FileWatchService>();
	
	
	/**
	 * file_propertyHandlerMap holds a key-value pair <file_name, property_HandlerSetMap>
	 * property_HandlerSetMap itself is a HashMap that contains key-value pair <property_name, HashSet of handlers>
	 * */
	private HashMap<String,HashMap<String,HashSet<NotificationHandler>>> file_propertyHandlerMap=new HashMap<String,HashMap<String,HashSet<NotificationHandler>>>();
	
	
	public HashMap<String,FileWatchService> GetFileWatchService(){
    	
    	return this.file_WatchServiceMap;
    }
	
	
	/**
	 *  Holds one directory watcher per folder.
	 */
	 
	private HashMap<String,WatchDir> directory_WatcherMap=new HashMap<String, WatchDir>();
	/**
	 * Maps each directory path to the registered file paths in it. The directory's watcher is
	 * dropped when its set becomes empty.
	 */
	private HashMap<String,HashSet<String>> directory_FileSetMap=new HashMap<String,HashSet<String>>();
	
	/* 
	 *  The above hashmap is used to list out the files under each folder on which watcher service need to be initiated.
	 *  On register / de-register, the directory of the file is identified
	 *  and the file path is added to / removed from the file set.
	 * */
	 
	
	public synchronized void Register(String file_name, HashSet<String> propertySet,
			NotificationHandler sourceObj) throws ConfigurationException, IOException{
		boolean newFile=false;
		WatchDir watchDirObj=null;
		String directory=null;
		File configFile = new File(file_name);
        // Paths that are not existing regular files are ignored without notice.
        if(configFile.isFile()){
		HashSet<String> fileSet =  null;
		// A bare name's folder is the empty path, which is the working folder. The same
		// string is recomputed on deregistration, so each file must be named the same way every
		// time.
		directory=configFile.toPath().resolveSibling("").toString();
		if(directory_FileSetMap.containsKey(directory)){
			directory_FileSetMap.get(directory).add(file_name);
		}else{
			fileSet = new HashSet<String>();
			fileSet.add(file_name);
			directory_FileSetMap.put(directory, fileSet);
			// Only the first file registered in a directory creates that directory's WatchDir.
			watchDirObj=new WatchDir(configFile.toPath().resolveSibling(""));
			directory_WatcherMap.put(directory, watchDirObj);
		}
		HashMap<String,HashSet<NotificationHandler>> property_HandlerMap=new HashMap<String,HashSet<NotificationHandler>>();
		FileWatchService fileWatchObj;
		if(configFile.exists()){
			if(file_WatchServiceMap.containsKey(file_name)){
				fileWatchObj=file_WatchServiceMap.get(file_name);
				property_HandlerMap.putAll(file_propertyHandlerMap.get(file_name));
			}
			else{
				fileWatchObj=new FileWatchService();
				
				try {
					// An IOException is only printed, and the service stays in the map.
					fileWatchObj.WatchServiceInitialize(file_name,property_HandlerMap);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ConfigurationException e) {
					// A file that cannot be read is not watched, so it leaves its folder's set.
					directory_FileSetMap.get(directory).remove(file_name);
					throw e;
				}
				file_WatchServiceMap.put(file_name, fileWatchObj);
				newFile=true;
			}
			// newFile is true only for a file's first registration, so its thread is started once.
			property_HandlerMap=fileWatchObj.Register(propertySet, sourceObj,newFile);
			file_propertyHandlerMap.put(file_name, property_HandlerMap);
		}
        }
	}
	
	public void Register(String file_name, String property_name,
			NotificationHandler sourceObj) throws ConfigurationException, IOException{
		HashSet<String> propertySet =new HashSet<String>();
		propertySet.add(property_name);
		Register(file_name,propertySet,sourceObj);
	}
	
	public synchronized void DeRegister(String file_name,HashSet<String> unwatch_PropertySet,
			NotificationHandler sourceObj) throws ConfigurationException{
		File file = new File(file_name);
		String directory=file.toPath().resolveSibling("").toString();
		HashMap<String,HashSet<NotificationHandler>> property_HandlerMap=new HashMap<String,HashSet<NotificationHandler>>();
		if(file_WatchServiceMap.containsKey(file_name)){
			FileWatchService watchObj=file_WatchServiceMap.get(file_name);
			property_HandlerMap.putAll(file_propertyHandlerMap.get(file_name));
			// The returned table replaces the copy made just above.
			property_HandlerMap=watchObj.DeRegisterHandler(unwatch_PropertySet,sourceObj);
			// The file is dropped only when no handler keeps a property on it. The thread
			// is stopped only when its directory has no registered files left.
			if(watchObj.GetFileInUseStatus()==false){
				file_WatchServiceMap.remove(file_name, watchObj);
				file_propertyHandlerMap.remove(file_name, property_HandlerMap);
				directory_FileSetMap.get(directory).remove(file_name);
				if(directory_FileSetMap.get(directory).isEmpty()){
					// Closing the watcher also ends threads that have not reached it yet.
					directory_WatcherMap.remove(directory).close();
					directory_FileSetMap.remove(directory);
					watchObj.StopThreadExecution();
					System.out.println("stopping watcher from directory "+file.getParent());
				}
			}
		}		
	}
	
	public void DeRegister(String file_name,String property_name,
			NotificationHandler sourceObj) throws ConfigurationException{
		
		HashSet<String> propertySet =new HashSet<String>();
		propertySet.add(property_name);
		DeRegister(file_name,propertySet,sourceObj);
		
	}
	
	
	
	/**
	 * Runs on each service's thread and passes the directory's current file set to its watcher.
	 */
	public void ProcessFolderWatch(String file_name) throws IOException{
		
		File file = new File(file_name);
		String directory=file.toPath().resolveSibling("").toString();
		WatchDir watchDirObj=null;
		HashSet<String> fileSet=null;
		synchronized(this){
			if(directory_WatcherMap.containsKey(directory)){
				watchDirObj=directory_WatcherMap.get(directory);
				fileSet=directory_FileSetMap.get(directory);
			}
		}
		if(watchDirObj!=null)
			watchDirObj.processEvents(fileSet);
	}
	
	
}
