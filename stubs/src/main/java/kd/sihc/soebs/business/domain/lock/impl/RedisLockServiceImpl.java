// Stand-in for the sibling app's lock service: a platform lock per page id and key.
package kd.sihc.soebs.business.domain.lock.impl;

import kd.bos.dlock.DLock;

public class RedisLockServiceImpl {

    public DLock getLock(String pageId, String key, boolean pageScoped) {
        return DLock.create(lockKey(pageId, key));
    }

    public void unLock(String pageId, String key, boolean pageScoped) {
        DLock.create(lockKey(pageId, key)).unlock();
    }

    private static String lockKey(String pageId, String key) {
        return pageId + "/" + key;
    }
}
