package com.inet.lib.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Some functions to work with files on file system with more comfort to get data and independent of an IOException.
 */
public class FileHelper {
    
    /**
     * Copy a file to an other, retrying a few times on failure.
     * 
     * @param from  Source
     * @param to Target
     * @param options Copy Options see {@link Files#copy(Path, Path, CopyOption...)}
     * @throws IOException Copy fails
     */
    public static void copyFile(Path from, Path to, CopyOption... options) throws IOException {
        IOException ex = null;
        // Up to 5 attempts. A sleep also follows the last failure, so a complete failure waits
        // about 5+20+80+320+1280 = 1705 ms before throwing the last exception.
        for (int i = 0; i < 5; i++) {// retry on failure
            try {
                Files.copy(from, to, options);
                return;
            } catch (IOException e) {
                ex = e;
            }
            try {
                // An interrupt only cuts this wait short; the remaining attempts still run.
                Thread.sleep(retryDelay(i));
            } catch (InterruptedException e) {
                //ignore is not a real error
            }
        }
        
        // Always non-null here, because the loop ends without returning only after a failed
        // attempt.
        if(ex != null){
            throw ex;
        }
        
    }

    private static long retryDelay(int i) {
        return 5L << (2 * i); //delays by 5 * 4^i ms will be about 5, 20, 80, 320, 1280 ms
    }
    
    /**
     * Move file to an other directory
     * @param from the source
     * @param to the target
     * @param options Copy Options see {@link Files#move(Path, Path, CopyOption...)}
     * @throws IOException Move fails
     */
    public static void moveFile(Path from, Path to, CopyOption... options) throws IOException {
        IOException ex = null;
        for (int i = 0; i < 5; i++) {// retry on failure
            try {
                // Same retry schedule as copyFile.
                Files.move(from, to, options);
                return;
            } catch (IOException e) {
                ex = e;
            }
            try {
                Thread.sleep(retryDelay(i));
            } catch (InterruptedException e) {
                //ignore is not a real error
            }
        }
        
        if(ex != null){
            throw ex;
        }
    }

    /**
     * Copy a directory to an other directory
     * @param srcDir the source directory
     * @param targetDir the target directory
     * @throws IOException create of target directory fails
     */
    public static void copyDirectory(final Path srcDir, final Path targetDir) throws IOException {
        // If srcDir is a regular file, the walk visits only that file and copies it onto targetDir
        // itself, since relativize gives an empty path.
        if(Files.isDirectory(srcDir)){
        	Files.createDirectories(targetDir);
        }
        // Raw visitor. The overrides cast to Path and delegate to the typed methods above them.
        Files.walkFileTree(srcDir, new FileVisitor() {

        	public FileVisitResult copyDirectoryEntry(Path src, BasicFileAttributes attrs) throws IOException {
        		// For srcDir itself the relative path is empty, so dir is targetDir, which already
        		// exists.
        		Path dir = targetDir.resolve(srcDir.relativize(src));
        		CopyOption[] options = {};
        		try {
        			// Copying a directory creates it empty; its entries are copied by later
        			// visits. An existing target directory is kept.
        			Files.copy(src, dir, options);
        		} catch (FileAlreadyExistsException x) {
        			// ignore
        		}
        		return FileVisitResult.CONTINUE;
        	}
            
        	public FileVisitResult copyFileEntry(Path src, BasicFileAttributes attrs) throws IOException {
        		// Existing files are overwritten, with the retrying copyFile.
        		copyFile(src, targetDir.resolve(srcDir.relativize(src)), StandardCopyOption.REPLACE_EXISTING);
        		return FileVisitResult.CONTINUE;
        	}
            
        	// A failure listing a directory is ignored here; the walk goes on.
        	public FileVisitResult finishDirectory(Path dir, IOException exc) {
        		return FileVisitResult.CONTINUE;
        	}
            
        	public FileVisitResult rethrowVisitFailure(Path file, IOException exc) throws IOException {
        		// An entry that cannot be read aborts the whole copy with its exception.
        		throw exc;
        	}

			@Override
			public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException {
				return finishDirectory((Path)dir, exc);
			}

			@Override
			public FileVisitResult visitFileFailed(Object file, IOException exc) throws IOException {
				return rethrowVisitFailure((Path)file, exc);
			}

			@Override
			public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
				return copyFileEntry((Path)file, attrs);
			}

			@Override
			public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
				return copyDirectoryEntry((Path)dir, attrs);
			}   
        });
    }
    
    /**
     * Copy data from URL to a local file
     * 
     * @param url the url to copy from
     * @param localFile the file to copy to
     * @throws IOException copy failed
     */
    public static void copyResource(URL url, Path localFile) throws IOException {
        IOException ex = null;
        for (int i = 0; i < 5; i++) {// retry on failure
            // Each attempt reopens the URL and truncates the local file, so a failed partial write
            // is overwritten.
            try (InputStream is = url.openStream()) {
                try (FileOutputStream outputStream = new FileOutputStream(localFile.toFile())) {
                    IOFunctions.copyData(is, outputStream);
                    // Returning closes both streams before leaving the method.
                    return;
                }
            } catch (IOException e) {
                ex = e;
            }

            try {
                Thread.sleep(retryDelay(i));
            } catch (InterruptedException e) {
                //ignore is not a real error
            }
        }
        
        if(ex != null){
            throw ex;
        }
    }
    
    /**
     * Delete a file if exists.
     * 
     * @see Files#deleteIfExists(java.nio.file.Path)
     * @param file file or directory to delete
     * @throws IOException If deletion fails
     */
    public static void deleteFileIfExists(Path file) throws IOException {
        IOException ex = null;
        for (int i = 0; i < 5; i++) {// retry on failure
            try {
                // A missing file is not an error. A non-empty directory fails and is retried like
                // any other failure.
                Files.deleteIfExists(file);
                return;
            } catch (IOException e) {
                ex = e;
            }
            try {
                Thread.sleep(retryDelay(i));
            } catch (InterruptedException e) {
                //ignore is not a real error
            }
        }
        
        if(ex != null){
            throw ex;
        }
    }
    
    /**
     * delete directory with content, on a partial failure the content will be partial deleted.
     * 
     * @param directoryPath the directory to delete.
     * @throws IOException if the directory tree can't be walked.
     */
    public static void deleteDirectoryWithContentAsMuchAsPossible(Path directoryPath) throws IOException {
        // A missing path is a no-op.
        if(!Files.exists(directoryPath))
            return;
        
        if(Files.isRegularFile(directoryPath)){
            deleteFileIfExists(directoryPath);
        } else {
            Files.walkFileTree(directoryPath, new SimpleFileVisitor(){
                // Overloads share a name and are told apart by the second parameter type. Failures
                // are swallowed so the walk continues. A directory whose content was not fully
                // deleted then fails to delete too.
                public FileVisitResult deleteQuietly(Path file, BasicFileAttributes attrs) throws IOException {
                    try {
                        deleteFileIfExists(file);
                    } catch (IOException e) {
                        // ignore it is just no good work
                    }
                    return FileVisitResult.CONTINUE;
                }

                // A listing failure in exc is ignored and the delete is still tried.
                public FileVisitResult deleteQuietly(Path dir, IOException exc) throws IOException {
                    try {
                        deleteFileIfExists(dir);
                    } catch (IOException e) {
                        // ignore it is just no good work
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException {
                    return deleteQuietly((Path)dir, exc);
                }

                @Override
                public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
                    return deleteQuietly((Path)file, attrs);
                }
            });
        }
    }

    /**
     * delete directory recursively with content, the deletion stops at the first failure.
     * 
     * @param directoryPath the directory to delete.
     * @throws IOException if at least one file or directory can't be deleted.
     */
    public static void deleteDirectoryWithContent(Path directoryPath) throws IOException {
        if(!Files.exists(directoryPath))
            return;
        
        if(Files.isRegularFile(directoryPath)){
            deleteFileIfExists(directoryPath);
        } else {
            Files.walkFileTree(directoryPath, new SimpleFileVisitor(){
                public FileVisitResult deleteEntry(Path file, BasicFileAttributes attrs) throws IOException {
                    // The first failure propagates out of walkFileTree and stops the walk.
                    deleteFileIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult deleteDirectoryEntry(Path dir, IOException exc) throws IOException {
                    // Deletes only when the directory's content was listed without error.
                    // Otherwise the listing error stops the walk.
                    if(exc == null){
                        deleteFileIfExists(dir);
                        return FileVisitResult.CONTINUE;
                    }
                    throw exc;
                }
                
                @Override
                public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException {
                    return deleteDirectoryEntry((Path)dir, exc);
                }

                @Override
                public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
                    return deleteEntry((Path)file, attrs);
                }
            });
        }
    }
}
