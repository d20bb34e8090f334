package com.elbelio.smi.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Holds one cached list and guards it with a read/write lock. theClass is an array class: addData
 * and setData check their clzType against it, and getData builds its result from its component
 * type. The lock is transient, so readObject has to build a new one.
 */
class CachedObject<T extends Serializable> implements Serializable {
    @SuppressWarnings("hiding")
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

    private static final long serialVersionUID = 2L;

    @SuppressWarnings("unchecked")
    private Class<?> theClass = null;  // array type of the cached data

    private List<T> data = null; 

    /**
     * Not serialized; readObject creates a fresh lock so a deserialized instance always has one.
     */
    private transient ReadWriteLock rwl; 
    /**
     * @param initialData cached object
     * @param clzType type of object cached.
     */
    @SuppressWarnings("unchecked")
    CachedObject(List<T> initialData, Class<?> clzType) {
        data = initialData;
        theClass = clzType;
        rwl = new ReentrantReadWriteLock();
    }

    /**
     * A null or empty list is a no-op and takes no lock. clzType must be assignable to theClass.
     * Any failure, including a type mismatch, is logged and rethrown as a WBEMException with
     * CIM_ERR_FAILED.
     */
    void addData(List<T> addList, Class<?> clzType) throws WBEMException {

        if(addList != null && addList.size() > 0) {

            try {
                rwl.writeLock().lock();
                if( ! theClass.isAssignableFrom(clzType) )  // run-time check
                    throw new ClassCastException("Expected " + theClass.toString() + " got " + clzType.toString());

                // The list is logged before and after the change, so the log shows both states.
                logListData("Adding", addList, data);
                
                if( !data.addAll(addList) )
                    mLogger.severe("Cached Data was not updated!");
                else 
                    logListData("Adding", null, data);

            } catch(Throwable exp ) {
                String msg = "Failed to add cache object: " + exp.toString();
                mLogger.log(Level.SEVERE, msg, exp);
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, exp ); 
            }finally {
                rwl.writeLock().unlock();
            }
        }
    }

    /**
     * Returns a copy of the cached data as an array of the cached type.
     * 
     * Notice the unchecked conversion of data to a the actual array type we want to return.
     *  Slightly ugly, but the ability to get the class at run time gives us flexibility.
     * @return anArray of cached data, or null on failure
     */
    public T []  getData() {
        // The array has the component type of theClass and exactly data.size() slots, so toArray
        // fills it and the caller gets a new array. The elements themselves are shared with the
        // list. If theClass is not an array class, getComponentType gives null, newInstance
        // throws, and null is returned.
        T[] ret = null;
        try {
            rwl.readLock().lock();
            T[] copy = data.toArray((T[])java.lang.reflect.Array.newInstance(theClass.getComponentType(), data.size()));  // get an empty one with the right array typed, pass that to it as we have a secret cast to get this back.
        
            ret = copy;
        } catch (Throwable exp) {
            mLogger.log(Level.SEVERE, "Exception accessing cache: " + exp.toString(), exp);
            ret = null;
        } finally {
            rwl.readLock().unlock();
        }
        return ret;     
    }

    /**
     * Exposed so callers can hold the lock across several calls on this object.
     */
    ReadWriteLock getRWL() {
        return rwl;    
    }

    /**
     * To log data being added or delete from cache. Below FINEST only the hashcodes of the items are logged.
     * @param pItemAction string describing action to log
     * @param items list of items we put or removed from original collection, null to log only the current items
     * @param cachedData list of current items to log
     */
    private void logListData(String pItemAction, List<?> items, List<?> cachedData)
    {

         // An empty change list logs nothing. A null one logs only the current contents.
         if( items != null && items.isEmpty() )
             return;   
        
         try {
             StringBuilder msg = new StringBuilder("Cache has ").append(cachedData.size()).append(' ')
                          .append( ( data.size() > 0? data.get(0).getClass().getSimpleName(): "UNKNOWN")).append(" elements for specified key");
             
             // Items are listed only at FINE. Below FINEST only their hash codes appear, which
             // keeps item contents out of the log. The message itself is always written at INFO.
             if( mLogger.isLoggable(Level.FINE)){
                 msg.append("\n");
                 int x = 0;
                 for (  ; x < data.size(); x++) {
                     T item = data.get(x);
                     if( x != 0 )
                         msg.append(',');
                     else 
                         msg.append(": ");
                     if( mLogger.isLoggable(Level.FINEST))
                         msg.append( item );
                     else
                         msg.append(item.hashCode());
                     msg.append("\n");
                 }
             }
                 
             if( items != null ) {
                 msg.append(", ").append(pItemAction==null?"null":pItemAction).append(' ').append(items != null? (Object)items.size(): "0").append(" elements");
                 if( mLogger.isLoggable(Level.FINE)){
                     msg.append("\n");
                     for (int x = 0;  items != null && x < items.size(); x++) {
                            if( x != 0 )
                                msg.append(',');
                            else 
                                msg.append(": ");
                            Object item = items.get(x);
                            if( mLogger.isLoggable(Level.FINEST))
                                msg.append( item );
                            else
                                msg.append(item.hashCode());
                        }
                     msg.append("\n");
                     }
             }
             mLogger.info(msg.toString());
         } catch (Throwable t ) {  //don't let a failure in dumping debug data affect anything.
             mLogger.log(Level.INFO, "non-fatal exception logging cache data " + t, t);
         }
    }
    
    private void readObject(java.io.ObjectInputStream in)
             throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        rwl = new ReentrantReadWriteLock();
    }

    /**
     * @param removedList items to remove from the cache
     * @return number elements remaining
     */
    int removeItems( List<?> removedList ){
        try {
            rwl.writeLock().lock();
            logListData("Removing", removedList, data);
            if( !data.removeAll(removedList) ) {
                mLogger.warning("Cached Data was not updated, element may have been removed already.");
            } else {
                logListData("Removing", null, data);    
            }
        } finally {

            rwl.writeLock().unlock();
        }
        return data.size();
    }
    
    /**
     * @param pData new cached data
     * @param clzType type of the new data
     * @throws WBEMException if the type does not match or the data cannot be set
     */
    void setData(List<T> pData, Class<?> clzType)  throws WBEMException {
        try {
            rwl.writeLock().lock();
 
            Class<?> type = clzType;
            if( ! theClass.isAssignableFrom( type ) )  // run-time check
                throw new ClassCastException("Expected " + theClass + " got " + type);
            
            data = pData;

        } catch(Throwable exp ) {
            String msg = "Failed to set cache object: " + exp.toString();
            mLogger.log(Level.SEVERE, msg, exp);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, exp ); 
        } finally {
            rwl.writeLock().unlock();
        }
    }

}
