/*
 * Stores one list of strings, the import list, as a Java-serialized file named "ImportList" in the
 * temp directory. A save loads any stored list, appends the new entries and rewrites the whole
 * file. A load returns null when no file exists or reading fails, and clearing deletes the file.
 * I/O errors are printed and swallowed, so callers cannot tell a failed save from a good one.
 */
package com.bridara.crx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Reader/writer for serializable objects stored as single files in the temporary directory.
 */
class ObjectFileStore
{
	/**
	 * The cast checks only that the object is a List; element types are not checked.
	 */
	static List<String> loadImportList()
	{
		return (List<String>)readObjectFile("ImportList");
	}
	
	private static void writeObjectFile(Object object, String name)
	{
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        
        try
        {
            final String path = StoragePaths.getTempDir();
            File file = new File(path + File.separator + name);
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            
    	    oos.writeObject(object);  
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	// Closing oos also closes fos, so the second close only covers a failure while
        	// building oos.
        	if (oos != null)
        		try
				{
        			oos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
        	if (fos != null)
        		try
				{
        			fos.close();
				}
				catch (IOException e)
				{
				}
        }
	}
	
	private static void deleteFile(String name)
	{
        final String path = StoragePaths.getTempDir();
        File file = new File(path + File.separator + name);
        // The delete result is ignored, so clearing when no list is stored does nothing.
        file.delete();
	}
	
	/**
	 * Entries are appended without removing duplicates: with [a, b] stored, saving [a] gives [a,
	 * b, a].
	 */
	static void saveImportList(List<String> list)
	{
		List<String> existingList = loadImportList();
		if (existingList != null)
		{
			existingList.addAll(list);
			list = existingList;
		}
		
		writeObjectFile(list, "ImportList");
	}
	
	private static Object readObjectFile(String name)
	{
		Object object = null;
		
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		
        try
        {
			final String path = StoragePaths.ensureTempDir();
			File file = new File(path + File.separator + name);
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
        
        	
        	// A missing file is caught silently and leaves the result null; other read errors are
        	// printed and also return null.
        	object = ois.readObject();  
        	
        }
        catch (FileNotFoundException e)
        {
        	// nothing stored yet
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
        	if (ois != null)
				try
				{
					ois.close();
				}
				catch (IOException e)
				{
				}
        	if (fis != null)
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
				}
        }	
        
        return object;
	}

	static void clearImportList()
	{
		deleteFile("ImportList");
	}
}
