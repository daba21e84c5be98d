/*
 * Tests the singleton manager against real files in temporary folders, replacing each file by an
 * atomic move and collecting notifications in a queue filled on the watch threads. Each test
 * registers, rewrites the file, compares the recorded strings and deregisters, so that the shared
 * manager no longer holds the file afterwards. In the expected strings, the status is 1 when
 * values were only removed, 2 when values were only added and 3 when both happened.
 */
package LansaLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WatchServiceManagerTest {

	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	/**
	 * The manager is one shared instance across all tests, which is why every test deregisters
	 * what it registered.
	 */
	private WatchServiceManager manager=WatchServiceManager.GetInstance();

	/** Keeps each call as "file property [sorted values] status". */
	static class Recorder implements NotificationHandler {
		LinkedBlockingQueue<String> calls=new LinkedBlockingQueue<String>();

		public void NotifyChange(String file_name,
				String property,HashSet<String> newPropertyValue,int changeStatus){
			// Sorting through a TreeSet makes the string independent of HashSet iteration order.
			calls.add(file_name+" "+property+" "+new TreeSet<String>(newPropertyValue)+" "+changeStatus);
		}

		String next() throws InterruptedException{
			// Returns null after five seconds, so a missing notification fails the assertion
			// instead of hanging the test.
			return calls.poll(5, TimeUnit.SECONDS);
		}
	}

	private String newFile(String name, String content) throws Exception{
		// Each call makes a fresh folder, so files with the same name in different tests do not
		// collide.
		File file=new File(tmp.newFolder(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	/** Writes a sibling and moves it over the file, after a pause, since file times are coarse. */
	private void write(String file_name, String content) throws Exception{
		Thread.sleep(50);
		// The sibling is in the same folder so the move can be atomic, and the file then reappears
		// as a created entry.
		Files.write(Paths.get(file_name+".tmp"), content.getBytes("UTF-8"));
		Files.move(Paths.get(file_name+".tmp"), Paths.get(file_name),
				StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	@Test
	public void reportsRemovedAddedAndBothButNotOrderOrRepeats() throws Exception{
		String file=newFile("w.properties", "p=a,b\nq=x\n");
		Recorder handler=new Recorder();
		manager.Register(file, "p", handler);
		write(file, "p=a,c\nq=x\n");
		// Going from a,b to a,c removes b and adds c, hence status 3.
		assertEquals(file+" p [a, c] 3", handler.next());
		write(file, "p=a\nq=x\n");
		assertEquals(file+" p [a] 1", handler.next());
		// q changes too, but only p is registered, and p only gains b, hence 2.
		write(file, "p=a,b\nq=y\n");
		assertEquals(file+" p [a, b] 2", handler.next());
		// Values b,a,a are the set {a,b} already held, so no call is recorded, and the next call
		// comes from the following write with status 1.
		write(file, "p=b,a,a\nq=x\n");
		write(file, "p=b\nq=x\n");
		assertEquals(file+" p [b] 1", handler.next());
		manager.DeRegister(file, "p", handler);
	}

	@Test
	public void bareFileNameIsWatchedInTheWorkingFolder() throws Exception{
		String file="LansaLorBareNameTest.properties";
		try{
			Files.write(Paths.get(file), "p=a\n".getBytes("UTF-8"));
			Recorder handler=new Recorder();
			manager.Register(file, "p", handler);
			write(file, "p=b\n");
			// The path is relative, and the reported name is the same string that was registered.
			assertEquals(file+" p [b] 3", handler.next());
			manager.DeRegister(file, "p", handler);
		}finally{
			Files.deleteIfExists(Paths.get(file));
		}
	}

	@Test
	public void propertyRegisteredOnWatchedFileIsReported() throws Exception{
		String file=newFile("w.properties", "a=1\nb=2\n");
		Recorder first=new Recorder();
		Recorder second=new Recorder();
		manager.Register(file, "a", first);
		manager.Register(file, "b", second);
		write(file, "a=1\nb=2,3\n");
		// Only b changed, so only the handler registered for b is checked.
		assertEquals(file+" b [2, 3] 2", second.next());
		manager.DeRegister(file, "a", first);
		manager.DeRegister(file, "b", second);
	}

	@Test
	public void deregisteredHandlerStopsWhileOtherHandlerGoesOn() throws Exception{
		String file=newFile("w.properties", "a=1\nb=2\n");
		Recorder h1=new Recorder();
		Recorder h2=new Recorder();
		manager.Register(file, "a", h1);
		manager.Register(file, "b", h2);
		manager.DeRegister(file, "a", h1);
		// The file stays watched while another registration on it remains.
		assertTrue(manager.GetFileWatchService().containsKey(file));
		write(file, "a=5\nb=2\n");
		write(file, "a=5\nb=6\n");
		// The first write changes only a, whose handler is gone, so h2's first call comes from the
		// second write.
		assertEquals(file+" b [6] 3", h2.next());
		assertNull(h1.calls.poll());
		manager.DeRegister(file, "b", h2);
		assertFalse(manager.GetFileWatchService().containsKey(file));
	}

	@Test
	public void threadsOfAFolderEndWhenAllItsFilesAreDeregistered() throws Exception{
		String file1=newFile("one.properties", "a=1\n");
		// Both files are in the same folder, so their threads share that folder's watcher.
		String file2=new File(new File(file1).getParentFile(), "two.properties").getPath();
		Files.write(Paths.get(file2), "a=1\n".getBytes("UTF-8"));
		Recorder handler=new Recorder();
		manager.Register(file1, "a", handler);
		manager.Register(file2, "a", handler);
		FileWatchService thread1=manager.GetFileWatchService().get(file1);
		FileWatchService thread2=manager.GetFileWatchService().get(file2);
		// Deregistered at once, so a thread may not have reached the folder's watcher yet.
		manager.DeRegister(file1, "a", handler);
		manager.DeRegister(file2, "a", handler);
		// Each join waits at most five seconds, and isAlive then shows whether the thread ended.
		thread1.join(5000);
		thread2.join(5000);
		assertFalse(thread1.isAlive());
		assertFalse(thread2.isAlive());
	}
}
