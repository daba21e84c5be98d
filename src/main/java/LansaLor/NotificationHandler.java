/*
 * Callback given the file, property, new values and change code.
 */
package LansaLor;

import java.util.HashSet;

public interface NotificationHandler {
	void NotifyChange(String file_name,
			String property,HashSet<String> newPropertyValue,int changeStatus);
}
