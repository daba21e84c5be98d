/*
 * Watches one properties file and tells handlers when chosen properties change. Register files a
 * handler under each named property, gives new properties a baseline value set and, on the first
 * registration, starts the thread, whose run blocks in the manager's watch of the file's
 * directory. GetChangeAndNotify rereads each baselined property, replaces a differing baseline and
 * calls that property's handlers with a change code. Deregistration marks the file unused once no
 * handler remains.
 */
package LansaLor;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

public class FileWatchService extends Thread {
	
	/**
	 * Property name to its handlers; Register and DeRegisterHandler return this same map object,
	 * so the caller holds a live reference to it.
	 */
	private HashMap<String, HashSet<NotificationHandler>> property_HandlerSetMap= new HashMap<String, HashSet<NotificationHandler>>();
	/**
	 * Last seen values of each property, kept as a set, so order and repeated values in the file
	 * are ignored.
	 */
	private HashMap<String, HashSet<String>> property_ValueSetMap= new HashMap<String, HashSet<String>>();
	private PropertiesConfiguration configuration = null;
	private String file_name=null;
	/**
	 * Change code of the latest reported change, 0 before any; GetChangeAndNotify passes it to the
	 * handlers.
	 */
	private int fileChangeStatus=0;
	private boolean fileInUse;
	
	/**
	 * Must run before Register, which reads the configuration; the PropertiesConfiguration
	 * constructor loads the file and throws ConfigurationException when it cannot.
	 */
	public void WatchServiceInitialize(String file_name,
			HashMap<String, HashSet<NotificationHandler>> property_HandlerSetMap) 
					throws ConfigurationException, IOException{
		
		this.property_HandlerSetMap=property_HandlerSetMap;
		this.fileInUse=true;
		this.file_name=file_name;
		this.configuration=new PropertiesConfiguration(this.file_name);
		// With this strategy, every later getList call reloads the file if it has changed on disk.
		FileChangedReloadingStrategy strategy=new FileChangedReloadingStrategy();
		strategy.setRefreshDelay(0);
		this.configuration.setReloadingStrategy(strategy);
		
	}
	
	public boolean GetFileInUseStatus(){
		return fileInUse;
	}
	
	/**
	 * Pass newFile true only once per object: it leads to start, and a Thread cannot be started
	 * twice.
	 */
	public HashMap<String, HashSet<NotificationHandler>> Register(HashSet<String> propertySet, 
			NotificationHandler sourceclass_obj, boolean newFile){
		String property_Name=null;
		HashSet<NotificationHandler> handlerSet=null;				
		Iterator<String> hashSetIterator=propertySet.iterator();
		
		while(hashSetIterator.hasNext()){
			property_Name=hashSetIterator.next();
			if(this.property_HandlerSetMap.containsKey(property_Name)){
				handlerSet=this.property_HandlerSetMap.get(property_Name);
				
			}
			else{
				handlerSet=new HashSet<NotificationHandler>();
			}
			// Registering the same handler twice leaves one entry, so one deregistration removes
			// it.
			handlerSet.add(sourceclass_obj);
			this.property_HandlerSetMap.put(property_Name,handlerSet);
		}		
		if(newFile){
			Watch();
		}
		else{
			LoadInitialProperties();
		}
		return this.property_HandlerSetMap;
	}
	
	/**
	 * Gives each registered property that has no baseline one: all of them on Watch, those that a
	 * later Register adds after that. A baseline already held stays, so a change not yet reported
	 * is not lost. GetChangeAndNotify compares only properties with a baseline.
	 */
	private void LoadInitialProperties(){
		Iterator<String> propertyIterator=this.property_HandlerSetMap.keySet().iterator();
		String property_name=null;
		while(propertyIterator.hasNext()){
			property_name=propertyIterator.next();
			if(this.property_ValueSetMap.containsKey(property_name)){
				continue;
			}
			HashSet<String> prop_ValueSet=new HashSet<String>();
			prop_ValueSet.addAll(this.configuration.getList(property_name));
			this.property_ValueSetMap.put(property_name, prop_ValueSet);
		}
	}
	
	private void Watch(){
		LoadInitialProperties();
		start();
	}
	
	public HashMap<String,HashSet<NotificationHandler>>  DeRegisterHandler(HashSet<String> unwatch_PropertySet,
			NotificationHandler sourceclass_obj){
		boolean handlerCountStatus=false;
		handlerCountStatus=DeleteHandler(unwatch_PropertySet, sourceclass_obj);
		// The file is marked unused when no handler keeps a property on it.
		if(handlerCountStatus==false){
			this.fileInUse=false;
		}
		return this.property_HandlerSetMap;
	}	

	// Returns true if any handler is still registered for any property of the file.
	private boolean DeleteHandler(HashSet<String> unwatch_PropertySet,
			NotificationHandler sourceclass_obj) {
		boolean retval=false;
		HashSet<NotificationHandler> handlerSet=null;
		String property=null;
		for (Map.Entry<String, HashSet<NotificationHandler>> entry : this.property_HandlerSetMap.entrySet()){
			property=entry.getKey();
			handlerSet=entry.getValue();
			// The handler leaves only the listed properties; a set left empty keeps its key, so
			// that property is still compared but notifies no handler.
			if(unwatch_PropertySet.contains(property)){
				handlerSet.remove(sourceclass_obj);
			}
			// Every property counts here, listed or not, so one handler left anywhere keeps the
			// file in use.
			if(!handlerSet.isEmpty()){
				retval=true;
			}
		}
		return retval;
	}

	public void GetChangeAndNotify(){		
		Iterator<String> propertyIterator=this.property_ValueSetMap.keySet().iterator();
		HashSet<String> newPropValueSet;
		String property_name=null;
		while(propertyIterator.hasNext()){			
			newPropValueSet=new  HashSet<String>();
			property_name=propertyIterator.next();						
			newPropValueSet.addAll(this.configuration.getList(property_name));
			HashSet<String> mainPropValueSet=this.property_ValueSetMap.get(property_name);
			// Example with baseline {a,b}: the file now holding {a} gives 1, {a,b,c} gives 2,
			// {a,c} gives 3; equal sets notify nobody.
			if(!mainPropValueSet.equals(newPropValueSet)){
				// 1: values removed, 2: values added, 3: values both added and removed
				if(mainPropValueSet.containsAll(newPropValueSet)){
					this.fileChangeStatus=1;
				}
				else if(newPropValueSet.containsAll(mainPropValueSet)){
					this.fileChangeStatus=2;
				}
				else{
					this.fileChangeStatus=3;
				}
				// Replacing the value of a key already present is not a structural change, so the
				// key iterator stays valid.
				this.property_ValueSetMap.put(property_name, newPropValueSet);
				HashSet<NotificationHandler> handlerSet=this.property_HandlerSetMap.get(property_name);
				Iterator<NotificationHandler> handlerSetIterator=handlerSet.iterator();
				while(handlerSetIterator.hasNext()){
					handlerSetIterator.next().NotifyChange(this.file_name, property_name, newPropValueSet, this.fileChangeStatus);
				}
			}
		}
	}

	public void StopThreadExecution(){		
		// Only sets the interrupt flag; run returns when ProcessFolderWatch returns.
		this.interrupt();
	}
	
	public void run(){
		System.out.println("watching "+this.file_name);
		WatchServiceManager serviceObj=WatchServiceManager.GetInstance();
		try {
			// Blocks here while the manager processes events for the file's directory; an
			// IOException is printed and the thread ends.
			serviceObj.ProcessFolderWatch(this.file_name);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
