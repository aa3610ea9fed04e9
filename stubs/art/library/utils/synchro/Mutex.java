// Stand-in for the maker's art.library (not available).
package art.library.utils.synchro;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Mutex {

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void lockWrite() {
		lock.writeLock().lock();
	}

	public void releaseWrite() {
		lock.writeLock().unlock();
	}
}
