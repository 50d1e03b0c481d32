package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SyncPackage
{
  private static final LogViewer LOG = LogViewer.getDefault();

  private short  m_version;	///< The version of the package

  private short  m_packageType;	///< The type of the package

  private short  m_flags        = 0;	  ///< The flags of the package

  private short  m_sessionId    = 0;	///< The session id of the package

  private int    m_transactionId              = 0;	             ///< The transaction id of the package

  private int    m_dataStoreChangeCount       = 0;	     ///< The data store change count of the package

  private SyncContentHandler2        m_contentHandler             = null;	///< The content handler of this package

  private ObjectList    m_itemList                   = new ObjectList();	///< The list of items in the package

  private int  m_pendingBytes;	///< The number of bytes to be sent

  private boolean  m_limitReached;	///< true if the item limit has been reached

  private ObjectList    m_resultList                 = null;	///< The list of results in the package

  private int             m_status                     = 0;	 ///< The status of the package

  private Object    m_context                    = null;	///< The context of the package

  private IntObjectMap    m_receivedPackage            = new IntObjectMap();	  ///< The generic received package data. The is parsed in processReceivedData()

  private int  m_curItemIndex;	///< Current item index

  private int  m_remainingItemCount            = 0;	 ///< The remaining item count of the package
  
  private boolean  m_outdated                   = false;
  
  private boolean  m_processed                  = false;

  /**
   * Constructor
   * 
   * 
   * \param packageType The type of the package
   * \param status Result status code of send
   * \param dsChangeCount The current data store change count
   */
  public SyncPackage(final SyncContentHandler2 var_contentHandler,final short var_packageType,final int var_status, final int var_dsChangeCount)
  {
    m_version = 0;
    m_packageType = var_packageType;
    m_flags = 0;
    m_sessionId = 0;
    m_transactionId = 0;
    m_dataStoreChangeCount = var_dsChangeCount;
    m_contentHandler = var_contentHandler;
    m_pendingBytes = 0;
    m_limitReached = false;
    m_status = var_status;
    m_context = null;

    m_curItemIndex = 0;

    attach();
  }

  // fetches the connection of the content handler, the status stays as it is
  private void attach()
  {
    if (m_contentHandler != null)
    {
      m_contentHandler.getConnection();
    }
  }

  /**
   * Fills the outgoing item list from state-1 changes of change log 0. It stops when the log runs
   * dry, when the package reaches 65536 bytes or 40 items, or when one item alone exceeds 65536
   * bytes. A data load failure other than CODE_1_5 returns that code early and leaves
   * var_moreToSend untouched.
   */
  private ValueType addPendingChanges(final boolean[] var_moreToSend)
  {
    ValueType t_returnValue = ValueType.NULL_CODE;
    final SyncEngine t_syncMap = m_contentHandler.getSyncMap();
    final TransactionLog t_txLog = m_contentHandler.getChangeLog();
    
    boolean t_canSendAll = true;
    // Single-element cursor shared by findNextChange, revertChange and updateChange, so all three
    // address the same change across iterations.
    int[] t_txIndex = new int[1];
    t_txIndex[0] = 0;

    while (t_canSendAll)
    {
      // The finally block yields on every pass, including the continue and break exits.
      try
      {
        t_returnValue = ValueType.NULL_CODE;
        ItemChange t_txItem = t_txLog.findNextChange((short) 0, 1, t_txIndex);
        // check if there are no more pending items
        if (t_txItem == null)
        {
          if (t_txLog.hasChange((short) 0, 1))
          {
            LOG.error("ERROR: getFirstChange returned null for the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This is a critical issue and needs immediate attention");
          }
          // no more items to add to this package
          break;
        }

        // has this item been deleted already? Then drop this change.
        ChangeRecord t_mapEntry;
        // Adds (1) and updates (2) whose item is missing from the sync map or locked are reverted,
        // their counts are written back, and they are skipped.
        if (((t_txItem.getOperation() == 1) || (t_txItem.getOperation() == 2))//
            && ((null == (t_mapEntry = t_syncMap.findItem(t_txItem.getItemId()))) || (t_mapEntry.isLocked())))
        {
          LOG.info("Item that was reported as changed / new has already been deleted. Ignoring.");
          t_txLog.revertChange((short) 0, t_txItem, t_txIndex[0]);
          t_syncMap.adjustItem(t_txItem.getItemId(), t_txItem.getChangeCount(), t_txItem.getRemoteCount());
          continue;
        }

        // check for the data
        SyncItem t_txItemData = t_txItem.getItemData();

        // Data is loaded here when an add has none or lacks its flag, or when an update has none.
        // Other change types go out as logged.
        if (((t_txItem.getOperation() == 1) && ((t_txItemData == null) || (!t_txItemData.isFlagSet())))
            || ((t_txItem.getOperation() == 2) && (t_txItemData == null)))
        {
          Payload[] t_itemMapping = new Payload[1];
          if (ValueType.isFlagged(t_syncMap.getItemKey(t_txItem.getItemId(), t_itemMapping)))
          {
            // no id map for this item id, so there is nothing we can do except get rid of this
            // item from the change log.
            LOG.error("Missing local id map for item add, removing from change log");
            t_txLog.revertChange((short) 0, t_txItem, t_txIndex[0]);
            t_returnValue = ValueType.NULL_CODE;
            continue;
          }

          // get the item data
          if (t_itemMapping[0].getType() == 1)
          {
            FolderItem[] r_fis = new FolderItem[1];
            t_returnValue = m_contentHandler.getDataStore().refreshAllFolders();
            t_txItemData = r_fis[0];
          }
          else
          {
            ConditionalAction[] t_parentKey = new ConditionalAction[1];
            t_returnValue = t_syncMap.getContainerKey(t_txItem.getParentId(), t_parentKey);
            if (!ValueType.isFlagged(t_returnValue))
            {
              SyncItem[] r_pimItems = new SyncItem[1];
              t_returnValue = m_contentHandler.getDataStore().getItem(t_parentKey[0], t_itemMapping[0], r_pimItems);
              t_txItemData = r_pimItems[0];
            }
          }

          // CODE_1_5 and NULL_CODE with no data both drop the change and carry on. Any other
          // failure stops filling and is returned.
          if (ValueType.isFlagged(t_returnValue) || (null == t_txItemData))
          {
            if (t_returnValue.equals((ValueType.CODE_1_5))
                || t_returnValue.equals((ValueType.NULL_CODE)))
            {
              if(!t_returnValue.equals((ValueType.NULL_CODE)))
              {
                LOG.debug("Item that was reported as changed / new was no longer present. Ignoring.");
              }
              else
              {
                LOG.error("Missing data for item add, removing from change log");
              }
              t_txLog.revertChange((short) 0, t_txItem, t_txIndex[0]);
              t_syncMap.adjustItem(t_txItem.getItemId(), t_txItem.getChangeCount(), t_txItem.getRemoteCount());
              t_returnValue = ValueType.NULL_CODE;
              continue;
            }

            LOG.warn("Failed to retrieve item data: " + t_returnValue);
            return t_returnValue;
          }

          // The loaded data is set on a new ItemChange built from the logged change's map, not on
          // the logged change itself.
          t_txItem = new ItemChange(t_txItem);
          t_txItem.setItemData(t_txItemData);
        }

        // make sure we do check once in this loop so we get an initial count no matter how small
        if (0 == m_pendingBytes)
        {
          CountingOutputStream t_overhead = new CountingOutputStream();
          serialize(t_overhead);
          m_pendingBytes = t_overhead.count;
        }
        CountingOutputStream t_count = new CountingOutputStream();
        try
        {
          Serializer.write(t_txItem, t_count);
        }
        catch (IOException t_Exception)
        {
          return ValueType.CODE_1_4;
        }

        // An item over the limit can never fit, so it is reverted and filling stops.
        // t_canSendAll=false then reports more to send even when the log is empty.
        if (t_count.count > 65536)
        {   // a single item is larger than the transfer limit
          t_returnValue = ValueType.CODE_6_3;
          LOG.error(("Error: Single serialized sync item in package would be " + t_count.count //
              + " bytes which is larger than destination limit of: " + 65536 + " bytes"));
          t_txLog.revertChange((short) 0, t_txItem, t_txIndex[0]);
          t_canSendAll = false;
          break; // break out of while loop and return this data
        }
        else
        {
          // add item to list
          m_itemList.add(t_txItem);
          // update status of item in transaction Log
          t_txLog.updateChange((short) 0, t_txItem, 2, t_txIndex[0]);
          // update pending bytes
          m_pendingBytes += t_count.count;
          // decrement the dirty count
          m_contentHandler.decrementDirty(1);
          // check for limits
          if (m_pendingBytes >= 65536)
          {
            // this is all we can add to the package
            m_limitReached = true;
            break;
          }

        }
        // The item count is checked after the byte limit. Hitting either one sets m_limitReached
        // and leaves the rest for a later package.
        if (m_itemList.size() >= 40)
        {
          m_limitReached = true;
          break;
        }
      }
      finally
      {
        Thread.yield();
      }
    }

    // more remains to be sent if an item could not be sent or the change log
    // still has pending changes
    boolean t_hasChanges = t_txLog.hasChange((short) 0, 1);
    // An oversize item with an empty log gives true, and so does a full package with state-1
    // changes still in the log.
    var_moreToSend[0] = !t_canSendAll || t_hasChanges;

    LOG.debug("addPendingChanges, bOutMoreToSend[0]=" + var_moreToSend[0] + " canSendAll=" + t_canSendAll + " txLog.hasChanges="
        + t_hasChanges);

    // Flag 2 is set only when the log is drained and the handler has no pending transactions; the
    // remaining count is then 0.
    if (var_moreToSend[0] == false && !m_contentHandler.hasPendingTransactions())
    {
      addFlags((short) 2);
      m_remainingItemCount = 0;
    }
    else
    {
      // try to calculate the current size of the transaction log
      int remainingItemCount = t_txLog.countChanges((short) 0, 1);
      // The remaining count is the larger of the log's state-1 count and the dirty count, and
      // never below 1 on this path. For example, log 0 and dirty 0 with pending transactions still
      // gives 1.
      if (remainingItemCount < m_contentHandler.getDirtyCount())
      {
        remainingItemCount = m_contentHandler.getDirtyCount();
      }
      if (remainingItemCount == 0)
      {
        remainingItemCount = 1;
      }
      m_remainingItemCount = remainingItemCount;
    }

    return t_returnValue;
  }

  /**
   * 
   * Adds an item to the item list
   * 
   * 
   * \param item The item to add
   * 
   * \return the \a ResultCode value for the operation
   * 
   * \ingroup Sync
   */
  final ValueType addItem(ItemChange item)
  {
    m_itemList.add(item);
    return ValueType.NULL_CODE;
  }

  /**
   * 
   * Generates the package before it is sent
   * 
   * \param var_moreToSend	 If more data remains to be sent [OUT]
   * \return the result code of the operation
   * 
   * \ingroup Network
   */
  public final ValueType generate(final boolean[] var_moreToSend)
  {
    // Outgoing packages always carry version 1. Only type 2 gathers items here; other known types
    // send what was already added, and an unknown type returns CODE_1_4.
    m_version = 1;

    var_moreToSend[0] = false;
    ValueType returnCode = ValueType.NULL_CODE;
    switch (m_packageType)
    {
      case 1:
        break;
      case 2:
        returnCode = addPendingChanges(var_moreToSend);
        break;
      case 5:
        break;
      case 7:
        break;
      case 6:
        break;
      case 3:
        break;
      case 4:
        break;
      case 8:
        break;
      case 9:
        break;
      case 10:
        break;
      default:
        LOG.error("Package type " + m_packageType + " unknown.");
        returnCode = ValueType.CODE_1_4;
    }
    return returnCode;
  }

  /**
   * 
   * Serializes the package before it is sent
   * 
   * 
   * 
   * \ingroup Sync
   */
  public final ValueType serialize(final OutputStream var_streamOut)
  {
    // Header fields are always written; the item list is added only for types 2, 4, 5, 6, 7, 9 and
    // 10. addPendingChanges also runs this against a CountingOutputStream, so anything added here
    // counts toward the 65536 limit.
    IntObjectMap t_syncPackage = new IntObjectMap();
    t_syncPackage.put(Keys.k_SYNC_VERSION, new Short(m_version));
    t_syncPackage.put(Keys.k_SYNC_PACKAGE_TYPE, new Short(m_packageType));
    t_syncPackage.put(Keys.k_SYNC_PACKAGE_FLAGS, new Short(m_flags));
    t_syncPackage.put(Keys.k_SYNC_SESSION_ID, new Short(m_sessionId));
    t_syncPackage.put(Keys.k_SYNC_TRANSACTION_ID, new Integer(m_transactionId));
    t_syncPackage.put(Keys.k_SYNC_DATA_STORE_CHANGE_COUNT, new Integer(m_dataStoreChangeCount));
    t_syncPackage.put(Keys.k_SYNC_REMAINING_ITEM_COUNT, new Integer(m_remainingItemCount));

    LOG.trace("Z7SyncPackage::serialize type=" + m_packageType);
    switch (m_packageType)
    {
      case 1:
        break;
      case 2:
        t_syncPackage.put(Keys.k_SYNC_ITEM_LIST, m_itemList);
        break;
      case 5:
        t_syncPackage.put(Keys.k_SYNC_ITEM_LIST, m_itemList);
        break;
      case 7:
        t_syncPackage.put(Keys.k_SYNC_ITEM_LIST, m_itemList);
        break;
      case 6:
        t_syncPackage.put(Keys.k_SYNC_ITEM_LIST, m_itemList);
        break;
      case 3:
        break;
      case 4:
        t_syncPackage.put(Keys.k_SYNC_ITEM_LIST, m_itemList);
        break;
      case 8:
        break;
      case 9:
        t_syncPackage.put(Keys.k_SYNC_ITEM_LIST, m_itemList);
        break;
      case 10:
        t_syncPackage.put(Keys.k_SYNC_ITEM_LIST, m_itemList);
        break;
      default:
        LOG.error("Package type " + m_packageType + " unknown.");
        break;
    }

    try
    {
    	Serializer.write(t_syncPackage, var_streamOut);
    }
    catch (IOException t_Exception)
    {
      return ValueType.CODE_1_4;
    }
    

    return ValueType.NULL_CODE;
  }

  /**
   * 
   * Deserializes the package before it is parsed
   * 
   * 
   * 
   * \ingroup Sync
   */
  public final ValueType deserialize(final InputStream t_streamIn)
  {
    // On a read error m_receivedPackage keeps its previous value and CODE_2_4 is returned. The
    // stream must hold an IntObjectMap at top level, or the cast fails.
    ValueType t_retVal = ValueType.NULL_CODE;

	try
	{
		m_receivedPackage = (IntObjectMap) Serializer.read(t_streamIn);
	}
	catch (IOException e)
	{
		t_retVal = ValueType.CODE_2_4;
	}    

    return t_retVal;
  }

  /**
   * 
   * Processes the data in the package depending on the type of the package
   * 
   * \param syncContentHandler The sync content handler for this package
   * \param status	 If the processing was successful [OUT]
   * \param r_result If a result needs to be returned [OUT]
   * 
   * \return the \a true if we have not reached the end of the package, else
   * 	the \a false
   * 
   * \ingroup Network
   */
  public final boolean processReceivedData(final SyncContentHandler2 var_contentHandler, final ValueType[] var_status, final ObjectList r_result[])
  {
    // This is called repeatedly for one package. Validation and header extraction run on the first
    // call only, and each call then handles at most one item of an update-style package. It
    // returns true while items remain: three items give true, true, then false with the results in
    // r_result[0].
    boolean t_anotherTransferRequired = false;
    LOG.trace("Z7SyncPackage::processReceivedData");

    // A handler given at construction is kept. A different one passed here only logs a warning and
    // is not used.
    if (null == m_contentHandler)
    {
      if (var_contentHandler == null)
      {
        LOG.error("Error, trying to process received sync data with a null content handler");
        return t_anotherTransferRequired;
      }
      else
      {
        m_contentHandler = var_contentHandler;
        attach();
      }
    }
    else if (m_contentHandler != var_contentHandler)
    {
      LOG.warn("Warning, trying to change sync content handler during the processing of a single sync package");
    }
    var_status[0] = ValueType.NULL_CODE;

    // After failed validation m_receivedPackage is null, so every later call returns false here.
    if(null == m_receivedPackage)
    {
      return false;
    }

    // Validate and extract generic values - this is our schema of sorts
    if(m_processed == false)
    {
      boolean t_valid = true;
      IntObjectMap t_syncPackage = m_receivedPackage;
      if (null==t_syncPackage || !(t_syncPackage instanceof IntObjectMap))
      {
        LOG.error("Sync package type is incorrect");
        t_valid = false;
      }
      else
      {
        IntObjectMap t_syncPackageMap = t_syncPackage;
        if (!(t_syncPackageMap.get2(Keys.k_SYNC_VERSION) instanceof Short))
        {
          LOG.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_VERSION) type is incorrect");
          t_valid = false;
        }
        else if (!(t_syncPackageMap.get2(Keys.k_SYNC_PACKAGE_TYPE) instanceof Short))
        {
          LOG.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE) type is incorrect");
          t_valid = false;
        }
        else if (!(t_syncPackageMap.get2(Keys.k_SYNC_PACKAGE_FLAGS) instanceof Short))
        {
          LOG.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS) type is incorrect");
          t_valid = false;
        }
        else if (!(t_syncPackageMap.get2(Keys.k_SYNC_SESSION_ID) instanceof Short))
        {
          LOG.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_SESSION_ID) type is incorrect");
          t_valid = false;
        }
        else if (!(t_syncPackageMap.get2(Keys.k_SYNC_TRANSACTION_ID) instanceof Integer))
        {
          LOG.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID) type is incorrect");
          t_valid = false;
        }
        else if (!(t_syncPackageMap.get2(Keys.k_SYNC_DATA_STORE_CHANGE_COUNT) instanceof Integer))
        {
          LOG.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT) type is incorrect");
          t_valid = false;
        }
        else if (!(t_syncPackageMap.get2(Keys.k_SYNC_REMAINING_ITEM_COUNT) instanceof Integer))
        {
          LOG.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT) type is incorrect");
          t_valid = false;
        }
        else
        {
          // now deep validate the item list in a fast context
          int t_packageType = t_syncPackageMap.getShort(Keys.k_SYNC_PACKAGE_TYPE, (short) 0);
          // Results (type 5) need an item list of SyncItemResult maps. For the other types the
          // list is optional and holds ItemChange maps. Every entry is validated against the
          // connection's sender before anything is applied.
          if (t_packageType == 5)
          {
            if (!(t_syncPackageMap.get2(Keys.k_SYNC_ITEM_LIST) instanceof ObjectList))
            {
              LOG.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) type is incorrect");
              t_valid = false;
            }
            else
            {
              ObjectList t_list = (ObjectList) t_syncPackageMap.get2(Keys.k_SYNC_ITEM_LIST);
              if (t_list != null)
              {
                for (int i = 0; i < t_list.size(); ++i)
                {
                  if (!(t_list.get(i) instanceof IntObjectMap))
                  {
                    LOG.error("syncPackage itemList entry type is incorrect");
                    t_valid = false;
                    break;
                  }
                  IntObjectMap t_instance = (IntObjectMap) t_list.get(i);
                  if (null == t_instance)
                  {
                    t_valid = false;
                    break;
                  }
                  SyncItemResult t_test = new SyncItemResult(t_instance);
                  if (!t_test.validate(m_contentHandler.getConnection().getSender()))
                  {
                    t_valid = false;
                    break;
                  }
                }
              }
            }
          }
          else
          {
            // the item list is optional here
            if (t_syncPackageMap.get2(Keys.k_SYNC_ITEM_LIST) != null && !(t_syncPackageMap.get2(Keys.k_SYNC_ITEM_LIST) instanceof ObjectList))
            {
              LOG.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) type is incorrect");
              t_valid = false;
            }
            else
            {
              ObjectList t_list = (ObjectList) t_syncPackageMap.get2(Keys.k_SYNC_ITEM_LIST);
              if (t_list != null)
              {
                for (int i = 0; i < t_list.size(); ++i)
                {
                  if (!(t_list.get(i) instanceof IntObjectMap))
                  {
                    LOG.error("syncPackage itemList entry type is incorrect");
                    t_valid = false;
                    break;
                  }
                  IntObjectMap t_instance = (IntObjectMap) t_list.get(i);
                  if (null == t_instance)
                  {
                    t_valid = false;
                    break;
                  }
                  ItemChange t_test = new ItemChange(t_instance);
                  if (!t_test.validate(m_contentHandler.getConnection().getSender()))
                  {
                    t_valid = false;
                    break;
                  }
                }
              }
            }
          }
        }
      }

      // An invalid package is dropped whole, and none of its items are applied.
      if (!t_valid)
      {
        LOG.error("The received sync package contains invalid entries. " + m_receivedPackage);
        m_receivedPackage = null;
        return false;
      }

      m_version = m_receivedPackage.getShort(Keys.k_SYNC_VERSION, (short) 0);
      m_packageType = m_receivedPackage.getShort(Keys.k_SYNC_PACKAGE_TYPE, (short) 0);
      m_flags = m_receivedPackage.getShort(Keys.k_SYNC_PACKAGE_FLAGS, (short) 0);
      m_sessionId = m_receivedPackage.getShort(Keys.k_SYNC_SESSION_ID, (short) 0);
      m_transactionId = m_receivedPackage.getInt(Keys.k_SYNC_TRANSACTION_ID, 0);
      m_dataStoreChangeCount = m_receivedPackage.getInt(Keys.k_SYNC_DATA_STORE_CHANGE_COUNT, 0);
      m_remainingItemCount = m_receivedPackage.getInt(Keys.k_SYNC_REMAINING_ITEM_COUNT, 0);
      // Both lists are cleared so the switch below reloads them from the received map.
      m_itemList = null;
      m_resultList = null;

      LOG.info("<=== Received sync package of type " + m_packageType + ", content id " + AbstractPacketConnection.describeService((short) 256));    
      logPackage(m_contentHandler.getConnection());

      // check whether the package changed the data store change count
      int t_currentDsChangecount = m_contentHandler.getSyncMap().getSize();
      // This check runs only in handler state 0. A nonzero count at or below the local size marks
      // the package outdated; a higher count, or 0, resets the local stores. Example: with local
      // 12, a received 10 is outdated, while a received 15 or 0 causes a reset.
      if(m_contentHandler.getState() == 0 && t_currentDsChangecount != m_dataStoreChangeCount)
      {
        if(t_currentDsChangecount >= m_dataStoreChangeCount && m_dataStoreChangeCount != 0)
        {
          m_outdated = true;
        }
        else
        {
          LOG.info("Server data store version changed from: " + t_currentDsChangecount + " to " + m_dataStoreChangeCount + "  need to reset client data stores and maps in preparation for new server data");
          m_contentHandler.getSyncMap().getStatusOf(m_dataStoreChangeCount);
          m_contentHandler.getSyncMap().getRoot();
          
          //clean slate
          m_contentHandler.getDataStore().resetData();
        }
      }
      
      // Pending work is drained only for packages that are not outdated.
      if(m_outdated == false)
      {
        m_contentHandler.packageCompleted(this);
      }
      m_processed = true;
    }
    
    switch (m_packageType)
    {
      case 1:
      case 3:
      {
        var_status[0] = m_contentHandler.resetSync();
        break;
      }
      case 2:
      case 4:
      case 7:
      case 6:
      {    		  
        // On the first call the list is taken from the received map and one sync transaction
        // begins. With no list, no transaction starts and r_result is not set.
        if (m_itemList == null)
        {
          m_itemList = (ObjectList) m_receivedPackage.get2(Keys.k_SYNC_ITEM_LIST);
          if (m_itemList != null)
          {
            // Reset the item index and item starting status
            m_curItemIndex = 0;
            // Start the transaction
            m_contentHandler.beginSyncTransaction( -1);
            m_resultList = new ObjectList(m_itemList.size());
          }
        }

        if (m_itemList != null)
        {
          //check limit
          if (m_curItemIndex < m_itemList.size())
          {
            ItemChange item = new ItemChange((IntObjectMap) m_itemList.get(m_curItemIndex));
            SyncItemResult syncItemResult = new SyncItemResult(ValueType.NULL_CODE); 
            // only process the item if the package is not outdated
            if(m_outdated == false)
            {
              syncItemResult = m_contentHandler.processReceivedItem(m_context, item);
            }
            else
            {
              LOG.warn("Received outdated package, ignoring changes for item " + item.getItemId());
            }
            if (syncItemResult != null)
            {
              syncItemResult.copyFrom(item);
              m_resultList.add(syncItemResult);
              if (ValueType.isFlagged(syncItemResult.getItemResult()))
              {
                if (syncItemResult.getItemResult().equals(ValueType.CODE_6_5))
                {
                  LOG.debug("processReceivedItem call resolved a sync conflict");
                }
                else if (syncItemResult.getItemResult().equals(ValueType.CODE_6_2))
                {
                  LOG.debug("processReceivedItem call processed an old update");
                }
                else
                {              
                  LOG.warn("processReceivedItem call failed for '" + item.getItemId() + "', result: " + syncItemResult.getItemResult());
                }
              }
            }
            else
            {
              LOG.warn ("processReceivedItem did not return result for item" + item.getItemId());
            }
          }

          // Increment item index
          m_curItemIndex++;
          // More items remain, so this returns true without ending the transaction, and the caller
          // must call again.
          if (m_curItemIndex < m_itemList.size())
          {
            t_anotherTransferRequired = true;
            break;
          }

          // With an empty list the index ends at 1; this check lets it through so the transaction
          // finishes normally.
          if (m_curItemIndex != m_itemList.size() && m_itemList.size() != 0)
          {
            LOG.error("Error, m_curItemIndex=" + m_curItemIndex + " and m_itemList.size()=" + m_itemList.size());
            break;
          }

          // Results are handed over once and then cleared, so getResultList returns null
          // afterwards.
          r_result[0] = m_resultList;
          m_resultList = null;

          m_contentHandler.endSyncTransaction();
        }
        break;
      }
      case 5:
      {
        // The result list is read once, but completeSend runs on every call.
        if (m_resultList == null)
        {
          m_resultList = m_receivedPackage.getList(Keys.k_SYNC_ITEM_LIST);
          if (m_resultList != null)
          {
            // Reset the item index
            m_curItemIndex = 0;
          }
        }

        //Tell the content handler that we're done
        m_contentHandler.completeSend(m_context, this);
        break;
      }
      case 8:
      {
        var_status[0] = m_contentHandler.finishStore();
        break;
      }
      case 9:
      case 10:
      {
        break;
      }
      default:
      {
        // unknown package type
        var_status[0] = ValueType.CODE_1_3;
        LOG.error("Package type " + m_packageType + " unknown.");
        break;
      }
    }

    return t_anotherTransferRequired;
  }

  /**
   * 
   * Gets the package type
   *
   * 
   * \return The \a m_packageType variable
   * 
   * \ingroup Sync
   */
  public final short getPackageType()
  {
    return m_packageType;
  }

  /**
   * 
   * Adds flags to the package flags
   * 
   * \param flags The flags to add
   * 
   * \ingroup Sync
   */
  public final void addFlags(final short var_flags)
  {
    // Flags only accumulate; nothing here clears a bit.
    m_flags |= var_flags;
  }

  /**
   * 
   * Checks the lowest flag bit
   *
   * 
   * \return The \a true if the bit is set, else return \a false
   * 
   * \ingroup Sync
   */
  public final boolean hasMoreData()
  {
    // Only bit 1 is tested; bit 2, set when nothing remains to send, does not affect this.
    if ((m_flags & 1) != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * 
   * Gets the item list
   * 
   * 
   * \return The \a m_itemList member
   * 
   * \ingroup Network
   */
  public final ObjectList getItemList()
  {
    return m_itemList;
  }

  /**
   * 
   * Gets the result list
   * 
   * 
   * \return The \a m_resultList member
   * 
   * \ingroup Network
   */
  public final ObjectList getResultList()
  {
    return m_resultList;
  }

  /**
   * 
   * Gets the number of bytes to be sent
   * 
   * 
   * 
   * 
   * \return the \a m_pendingBytes variable
   * 
   * \ingroup Network
   */
  public final int getPendingBytes()
  {
    return m_pendingBytes;
  }

  /**
   * 
   * Gets the limit reached state
   * 
   * 
   * \return the \a m_limitReached variable
   * 
   * \ingroup Network
   */
  public final boolean isLimitReached()
  {
    return m_limitReached;
  }

  /**
   * 
   * Gets the status code
   * 
   * 
   * 
   * \return the \a m_status variable
   * 
   * \ingroup Network
   */
  public final int getStatus()
  {
    return m_status;
  }

  /**
   * 
   * Sets the context
   * 
   * 
   * \param c The new context
   * 
   * \ingroup Network
   */
  public final void setContext(Object c)
  {
    m_context = c;
  }

  /**
   * 
   * Gets the context
   * 
   * 
   * \return the \a m_context variable
   * 
   * \ingroup Sync
   */
  public final Object getContext()
  {
    return m_context;
  }

  /**
   * 
   * Logs a package.
   * 
   * 
   * \param conn The connection from which this package is being processed.
   * 
   * \ingroup Network
   */
  public final void logPackage(final OutboundTask conn)
  {
    // m_receivedPackage must be non-null. When the current item list is null or empty, the
    // received list is logged instead, and every entry must be an IntObjectMap.
    String strPackageType = "unknown (" + m_packageType + ")";

    switch (m_packageType)
    {
      case 1:
      {
        strPackageType = "get updates";
        break;
      }
      case 2:
      {
        strPackageType = "updates";
        break;
      }
      case 5:
      {
        strPackageType = "results";
        break;
      }
      case 3:
      {
        strPackageType = "start full item refresh";
        break;
      }
      case 4:
      {
        strPackageType = "full item refresh";
        break;
      }
      case 8:
      {
        strPackageType = "check for updates";
        break;
      }
      case 7:
      {
        strPackageType = "item data";
        break;
      }
      case 6:
      {
        strPackageType = "get item data";
        break;
      }
      case 9:
      {
        strPackageType = "get inconsistent items";
        break;
      }
      case 10:
      {
        strPackageType = "inconsistent items";
        break;
      }
    }

    // Log items if available
    Object fallbackList = m_receivedPackage.get2(Keys.k_SYNC_ITEM_LIST);
    ObjectList itemList=m_itemList;
    if(fallbackList instanceof ObjectList)
    {
      itemList=m_itemList != null && m_itemList.size() > 0 ? m_itemList : (ObjectList) fallbackList;
    }
    	
    LOG.debug("    version " + m_version + ", type '" + strPackageType + "', flags " + m_flags + ", session id " + m_sessionId + ", transaction id " +
    		m_transactionId + ", data store change count " + m_dataStoreChangeCount + ", " + (itemList == null ? 0 : itemList.size()) + " items in package");

    if(itemList != null && itemList.size() > 0)
    {
      for (int i = 0; i < itemList.size(); ++i)
      {
        ItemChange item = new ItemChange((IntObjectMap) itemList.get(i));
        String strItemChangeType = "unknown";

        if (item.getOperation() == 2)
        {
          strItemChangeType = "update";
        }
        else if (item.getOperation() == 1)
        {
          strItemChangeType = "add";
        }
        else if (item.getOperation() == 3)
        {
          strItemChangeType = "delete";
        }
        else if (item.getOperation() == 5)
        {
          strItemChangeType = "item response";
        }
        else if (item.getOperation() == 4)
        {
          strItemChangeType = "item request";
        }
        else if (item.getOperation() == 6)
        {
          strItemChangeType = "prune";
        }
        else if (item.getOperation() == 7)
        {
          strItemChangeType = "status";
        }

        // Get a bit of information about the item: folder name, message subject or read state
        String strMessageSubject;
        if (item.getItemData() == null)
        {
          strMessageSubject = "<null>";
        }
        else
        {
          conn.getSender();
          SyncItem itemData = item.getItemData();
          short itemDataType = item.getDataType();
          if (itemData == null)
          {
            strMessageSubject = null;
          }
          else if (itemDataType == 1)
          {
            FolderItem folderData = new FolderItem(itemData);
            strMessageSubject = folderData.getName();
          }
          else
          {
            MailMessage messageData = new MailMessage(itemData);
            String strSubject = messageData.getSubject();
            if (strSubject == null)
            {
              strSubject = messageData.isUnread() ? "(unread)" : "(read)";
            }
            strMessageSubject = strSubject;
          }
        }
        String strItemType = "unknown (" + item.getDataType() + ")";

        switch (item.getDataType())
        {
          case 1:
          {
            strItemType = "Folder";
            break;
          }
          case 101:
          {
            strItemType = "PIM Item";
            break;
          }
        }

        if (strMessageSubject == null)
        {
          LOG.info("    item id " + item.getItemId() + ", parent id " + item.getParentId() + " data type " + strItemType + ", lc " + item.getChangeCount() + ", rc " + item.getRemoteCount() + ", type '" + strItemChangeType + "'");
        }
        else
        {
          LOG.info("    item id " + item.getItemId() + ", data type " + strItemType + ", lc " + item.getChangeCount() + ", rc " + item.getRemoteCount() + ", type '" + strItemChangeType + "': " + strMessageSubject);
        }

        // Yields once per item so logging a long package does not hold the thread.
        Thread.yield();
      }
    }
  }
}
