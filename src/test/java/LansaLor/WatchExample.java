/*
 * Command-line demo that registers one handler for the named properties of a file, prints every
 * notification it receives, and deregisters the same handler when Enter is pressed.
 */
package LansaLor;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Watches the properties named after the file and prints each change, until Enter is pressed.
 * mvn -q test-compile exec:java -Dexec.args="<path/to/file.properties> <property>..."
 */
public class WatchExample implements NotificationHandler {

	public void NotifyChange(String file_name,
			String property,HashSet<String> newPropertyValue,int changeStatus){
		System.out.println(file_name+" "+property+" "+newPropertyValue+" "+changeStatus);
	}

	public static void main(String[] args) throws Exception{
		String file_name=args[0];
		// Every argument after the file name is a property, so with only a file name the set is
		// empty.
		HashSet<String> propertySet=new HashSet<String>(Arrays.asList(args).subList(1, args.length));
		WatchExample handler=new WatchExample();
		WatchServiceManager manager=WatchServiceManager.GetInstance();
		manager.Register(file_name, propertySet, handler);
		// An absent entry after Register is taken to mean the file is not watched.
		if(!manager.GetFileWatchService().containsKey(file_name)){
			System.out.println(file_name+" is not an existing file, so it is not watched");
			return;
		}
		System.out.println("press Enter to stop");
		// Blocks the main thread until a byte arrives on standard input.
		System.in.read();
		manager.DeRegister(file_name, propertySet, handler);
	}
}
