/*
 * Stores serializable objects in temporary files keyed by strings, keeping an in-memory list that
 * pairs each key with its file. saveObject makes sure a named folder exists under the system temp
 * directory, reuses the file already bound to a key or creates one, and serializes the object into
 * it. loadObject reads an object back by key, while deleteObject and deleteAllObject remove files
 * and list entries. Every lookup goes through getKeyIndex, so keys match regardless of case.
 */
package lanvivan.client.com;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;

//################################################################
//##      ファイラベリング対応Arrayクラス
//################################################################
public class RJComTempFile{

    /**
     * KeyAndFile entries in insertion order, with at most one per key ignoring case, because
     * saveObject reuses a matching entry.
     */
    ArrayList m_array = new ArrayList();
    /**
     * Folder chosen by the latest saveObject call; deleteAllObject removes only this one.
     */
    File m_fileDirectry = null;

	private class KeyAndFile{
    	String m_Key = "";
        File m_FileName = null;
    }

    public void saveObject(String strKey,Object objSaveData,String strDirectryName) throws IOException,FileNotFoundException, ObjectStreamException{
        FileOutputStream        outFile     = null;
        ObjectOutputStream      outStream   = null;
        long worktime = System.currentTimeMillis();

        try{

        	// A throwaway temp file is created only to learn the temp directory path, then
        	// deleted.
        	File m_worktmp = File.createTempFile("workDirectry", null);
    		m_worktmp.delete();
    		String strtmpFolderName = m_worktmp.getParent();
        	File mTmpFileName = new File(strtmpFolderName, strDirectryName);
        	// delete succeeds only on an empty directory and mkdir fails when the directory
        	// already exists, so an existing folder and its files are kept; neither result is
        	// checked.
        	mTmpFileName.delete();
    		mTmpFileName.mkdir();
    		// Deletion at JVM exit runs in reverse order of registration, so the files registered
    		// below go before this folder.
    		mTmpFileName.deleteOnExit();
        	m_fileDirectry = mTmpFileName;


            File    outFileName = null;
        	KeyAndFile KAF=null;

            //キーの重複をチェック
            int keyNo = getKeyIndex(strKey);
            // An existing key, matched ignoring case, overwrites its old file, which stays in the
            // folder where it was first created.
            if(keyNo>=0){
            	KAF = (KeyAndFile)m_array.get(keyNo);
                outFileName = KAF.m_FileName;
            }
            else{
            	// The fixed prefix keeps the name prefix at least three characters long, as
            	// File.createTempFile requires, even for a one-character key.
            	outFileName = File.createTempFile("Tmp"+strKey, null, m_fileDirectry);
                outFileName.deleteOnExit();
                KAF = new KeyAndFile();
                KAF.m_Key = strKey;
                KAF.m_FileName = outFileName;
                m_array.add(KAF);
            }


            // FileOutputStream truncates the file, so the previous object is replaced, not
            // appended to.
            outFile     = new FileOutputStream(outFileName);
            outStream   = new ObjectOutputStream(outFile);

            outStream.writeObject(objSaveData);
        }finally{
            if(outStream!=null)
                outStream.close();
            if(outFile!=null)
                outFile.close();
            System.out.println("RJComTempFile:saveObject_time="+(System.currentTimeMillis()-worktime));
        }
        return;
    }

    /**
     * Returns null for an unregistered key without throwing; otherwise deserializes the object
     * last saved under that key, and throws FileNotFoundException if its file no longer exists.
     */
    public Object loadObject(String strKey)throws IOException, FileNotFoundException, ClassNotFoundException, ObjectStreamException{
        Object              retCls   = null;
        FileInputStream     inFile   = null;
        ObjectInputStream   inStream = null;
        long worktime = System.currentTimeMillis();

        try{

            File inFileName = null;

            int keyNo = getKeyIndex(strKey);
            if(keyNo>=0){
            	KeyAndFile KAF = (KeyAndFile)m_array.get(keyNo);
                inFileName = KAF.m_FileName;
            }
            else{
                System.out.println("RJComTempFile:loadObject,KEY_NOT_FOUND");
                return null;
            }
            inFile   = new FileInputStream(inFileName);
            inStream = new ObjectInputStream(inFile);
            retCls   = inStream.readObject();
            return retCls;
        }finally{
            if(inStream!=null)
                inStream.close();
            if(inFile!=null)
                inFile.close();
            System.out.println("RJComTempFile:loadObject_time="+(System.currentTimeMillis()-worktime));
        }

    }

    /**
     * The entry is dropped from the list even when its file could not be deleted; an unknown key
     * only prints a message.
     */
    public void deleteObject(String strKey){
        boolean flg = true;

        try{
            int keyNo = getKeyIndex(strKey);
            if(keyNo>=0){
                ((KeyAndFile)m_array.get(keyNo)).m_FileName.delete();
                if(((KeyAndFile)m_array.get(keyNo)).m_FileName.exists()){
                    System.out.println("RJComTempFile:deleteObject,FILE_CANNOT_DELETE");
                }
            }
            else{
                System.out.println("RJComTempFile:deleteObject,KEY_NOT_FOUND");
                return ;
            }
        }finally{
            // The index is looked up again because this block also runs after the unknown-key
            // return, where it finds -1 and removes nothing.
            int keyNo = getKeyIndex(strKey);
            if (keyNo>=0) {
                m_array.remove(keyNo);
            }
        }
    }

    /**
     * Files go first so that the folder can be empty when it is deleted last; the list is replaced
     * even if a delete throws.
     */
    public void deleteAllObject(){
        boolean flg = true;
        try{
            for(int i=0; i < m_array.size(); i++){
                ((KeyAndFile)m_array.get(i)).m_FileName.delete();
                if(((KeyAndFile)m_array.get(i)).m_FileName.exists()){
                    System.out.println("RJComTempFile:deleteAllObject,FILE_CANNOT_DELETE");
                }
            }
        }finally{
            m_array = new ArrayList();
            if (m_fileDirectry != null) {
            	m_fileDirectry.delete();
            }
        }
    }

    /**
     * A new list of the keys in insertion order, with their original case; changing it does not
     * touch the stored entries.
     */
    public ArrayList getAllKeys(){
        ArrayList retList = new ArrayList();
        for(int i=0;i<m_array.size();i++){
            retList.add(((KeyAndFile)m_array.get(i)).m_Key);
        }
        return retList;
    }

    /**
     * Checks only the form of a candidate key: non-null, non-empty and at most maxlength
     * characters, without checking registration. With maxlength 8, "report" passes and "" fails.
     */
    public boolean isRightPrmKey(String strKey,int maxlength){
        boolean retresult=true;
        if(strKey==null || strKey.equals("") ||
           strKey.length() > maxlength){
            retresult = false;
            System.out.println("RJComTempFile:isRightPrmKey,KEY_LENGTH_NG");
        }

        return retresult;
    }

    /**
     * Linear case-insensitive search returning the first matching index or -1; a null key never
     * matches, as equalsIgnoreCase returns false for null.
     */
    int getKeyIndex(String strKey){

        int ret = -1;
        for(int i=0; i < m_array.size();i++){
            if(((KeyAndFile)m_array.get(i)).m_Key.equalsIgnoreCase(strKey)){
                ret = i;
                break;
            }
        }

        return ret;
    }

	public boolean isKeyValid(String strKey) {
		int ret = getKeyIndex(strKey);
		if( ret == -1 ){
			return false;
		}
		else{
    		return true;
		}
		
	}
}
