package ru.synovik.svd.client.web.main.tray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Блокировка файла в домашней папке пользователя: запущен ли уже другой экземпляр приложения
 */
public class FileLocker {

    private static final String LOCK_FILE = ".svd-client.lock";

    // Блокировка держится, пока жив процесс: канал не должен стать недостижимым
    private static FileChannel channel;
    private static FileLock lock;

    /**
     * Returns true only when the lock file in user.home is already locked, by another process or
     * earlier by this one. On success the lock is kept for the life of the process. An I/O error
     * returns false so startup goes on.
     */
    public boolean isAppActive() {
        try {
            File file = new File(System.getProperty("user.home"), LOCK_FILE);
            FileChannel fileChannel = new RandomAccessFile(file, "rw").getChannel();
            FileLock fileLock;
            try {
                // tryLock returns null when another process holds the lock.
                fileLock = fileChannel.tryLock();
            } catch (OverlappingFileLockException e) {
                // this process holds the lock already
                fileLock = null;
            } catch (IOException e) {
                // The channel is closed before rethrowing so a failed attempt leaves no open
                // handle.
                fileChannel.close();
                throw e;
            }
            if (fileLock == null) {
                fileChannel.close();
                return true;
            }
            channel = fileChannel;
            lock = fileLock;
            return false;
        } catch (IOException e) {
            System.err.println("Lock file error: " + e.getMessage());
            return false;
        }
    }
}
