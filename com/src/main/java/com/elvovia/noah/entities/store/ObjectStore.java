package com.elvovia.noah.entities.store;

import com.elvovia.noah.common.stream.BufferOutputStream;
import com.elvovia.noah.common.string.OpenStringBuffer;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.NoahObjectTools;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.opera.find.UIDVector;
import com.elvovia.noah.entities.opera.store.PersistentEntityStore;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * VirtualDisk Layout:
 * <pre>
 * <dir header entries>
 *   list of one entry per directory page
 *                    with each entry {
 *                       - objectUID(8:1) (-1 = entry not used)
 *                       - pageCount(4:9) (number of pages of the object)
 *                       - lastPageNo(4:13) (pageNo of the last page, this entry points to)
 *                    } 
 * <dir sequence entries>
 *   list of one entry per page; the entry of page 0 heads the chain of empty pages
 *   with each entry {
 *                       - nextPageNo(4:1) (pageNo of next page; -1 for end of chain)
 *                       - flags(4:5)
 *   } 
 * <pages>
 *   list of one entry per page (see pageSize), used by 0 or 1 object. If an object uses
 *                               multiple pages, they are chained by the sequence entries.
 *                               (The number of pages of one object can be taken from directory
 *   							 header entry. The first page also is taken from the dir header entry)
 * </pre>
 */

public final class ObjectStore {
	final int id;
	int pageSize;
	int pageCount; // number of pages in object store
	VirtualDisk vdisk;
	/**
	 * Non-null only while switched to memory; it holds the disk-backed instance to restore.
	 */
	VirtualDisk vdiskOrg;
	/**
	 * Directroy page are referenced by ids starting with 0 This allows the dir
	 * header offset to be calculated as: dir header start + DIR_HEADER_ENTRY_SIZE *
	 * page No
	 */
	static final int DIR_HEADER_ENTRY_SIZE = 16; // objectUID 8 + pageCount 4 + lastPageNo 4

	static final int HEAD_OBJECT_UID = 0; // objectUID of the object starting at this page
	static final int HEAD_PAGE_COUNT = 8; // number of pages occupied by object
	static final int HEAD_LAST_PAGE = 12; // page No of last page of object
	/**
	 * dir headers of the stored objects, keyed by objectUID
	 */
	HashMap<Long, DirectoryEntryHeader> directoryHeaders;
	/**
	 * number of never used and reused free pages
	 */
	int emptyPageCount;

	/**
	 * Directory sequence entries, one per page, chaining the pages of each object
	 * and the empty pages.
	 */
	static final int DIR_SEQUENCE_ENTRY_SIZE = 8; // 2*4: NEXT_PAGE & FLAGS
	static final int SEQ_NEXT_PAGE = 0; // -1 = end of chain
	static final int SEQ_FLAGS = 4; // containing empty bit

	/**
	 * bit 0 -> page is empty - can be re-used
	 */
	static final int SEQ_FLAG_EMPTY = 1;
	/**
	 * for fast administration of free pages Directory sequence entries are
	 * referenced by page numbers starting with 0
	 */
	int[] directorySequences;
	/**
	 * list of header changes tracked by active transaction (changes are moved to
	 * header cache with commit()) for each transactionId a corresponding
	 * ObjectStoreHeaderChange is stored
	 */
	HashMap<Long, ArrayList<ObjectStoreHeaderChange>> pendingHeaderCacheChanges;

	// keep container and linkKey
	int containerId;
	/**
	 * Built by attach from containerId and id; null until attached.
	 */
	Long linkKey;
	HashMap<Long, Long> objectLinks;

	/**
	 * reuse object write stream
	 */
	BufferOutputStream objectWriteStream;
	/**
	 * Reused across reads and grown only when too small.
	 */
	byte[] objectReadBuffer;

	/**
	 * Offsets of the dir header entries, the dir sequence entries and the page data
	 */
	int dirHeadOffset, dirSeqOffset, pageDataOffset;

	/**
	 * One 16-byte header entry and one 8-byte sequence entry per page, passed through
	 * ensurePowerOfTwo. Example: 100 pages need 2400 bytes before that.
	 */
	public static int calcHeaderSize(int pageCount) {
		return MathTools.ensurePowerOfTwo((pageCount * DIR_HEADER_ENTRY_SIZE) + (pageCount * DIR_SEQUENCE_ENTRY_SIZE));
	}

	public ObjectStore(int id, File specFile, int pageCount, int minPageSize, int logSize, boolean useMemoryMapping)
			throws IOException {
		this.id = id;
		// Page size is capped at 128 KiB.
		this.pageSize = Math.min(minPageSize, 128 * 1024);
		this.pageCount = pageCount; // save number of pages internally
		int headerSize = calcHeaderSize(pageCount);
		int fileSize = headerSize + (pageCount * minPageSize);
		dirHeadOffset = 0;
		// Example: with 100 pages the sequence entries start at byte 1600.
		dirSeqOffset = pageCount * DIR_HEADER_ENTRY_SIZE; // directory sequences follow the directory headers
		pageDataOffset = headerSize; // data pages are located after the directory pages
		directoryHeaders = new HashMap<>();
		directorySequences = new int[pageCount];
		// keep track of changes made by active transaction, written and discarded with
		// commit and rollback
		pendingHeaderCacheChanges = new HashMap<>();
		containerId = -1;
		linkKey = null;
		objectLinks = null;
		// Offsets come from the arguments, not the file, so an existing file must be reopened with
		// the same pageCount and page size.
		if (specFile.exists()) {
			loadExistingVirtualDisk(specFile, logSize, useMemoryMapping);
		} else {
			FileTools.ensurePathToFileExists(specFile);
			createVirtualDisk(specFile, fileSize, logSize, useMemoryMapping);
		}
	}

	/**
	 * Only the first switch saves the disk-backed instance; later calls do nothing until
	 * switchToDisk.
	 */
	protected void switchToMemory(byte buffer[]) throws IOException {
		if (vdiskOrg != null) {
			return;
		}
		VirtualDisk memoryDisk = new VirtualDiskMemory(getFileSpec(), buffer);
		vdiskOrg = vdisk;
		vdisk = memoryDisk;
	}

	/**
	 * Returns the memory image so it can be passed to a later switchToMemory, or null when not
	 * switched. A failing close of the memory disk is ignored; the disk-backed instance is
	 * restored anyway.
	 */
	protected byte[] switchToDisk() {
		if (vdiskOrg == null) {
			return null;
		}
		byte buffer[] = ((VirtualDiskMemory) vdisk).getBuffer();
		try {
			vdisk.close();
		} catch (IOException e) {
			// ignore
		}
		vdisk = vdiskOrg;
		vdiskOrg = null;
		return buffer;
	}

	protected void loadExistingVirtualDisk(File specFile, int logSize, boolean useMemoryMapping) throws IOException {
		/*
		 * open the existing disk and load the dir headers of all used pages and the
		 * dir sequences
		 */
		vdisk = (useMemoryMapping ? new VirtualDisk(specFile, logSize)
				: new VirtualDiskDirect(specFile, logSize));
		int directoryOffset = dirHeadOffset;
		for (int i = 0; i < pageCount; i++) {
			// load dir header for a page
			long objectUID = vdisk.getLong(directoryOffset + HEAD_OBJECT_UID);
			// Zero and negative UIDs are treated as unused entries and are not indexed.
			if (objectUID > 0) {
				directoryHeaders.put(Long.valueOf(objectUID), new DirectoryEntryHeader(this, directoryOffset, i));
			}
			directoryOffset += DIR_HEADER_ENTRY_SIZE;
		}
		loadDirSeqEntries();
	}

	/**
	 * load complete directory sequences
	 */
	protected void loadDirSeqEntries() throws IOException {
		int size = pageCount * DIR_SEQUENCE_ENTRY_SIZE;
		/*
		 * read all sequence entries from disk at once into a direct buffer
		 */
		ByteBuffer bb = ByteBuffer.allocateDirect(size);
		vdisk.get(dirSeqOffset, bb);
		bb.rewind();
		emptyPageCount = 0;
		int lastEmptyPages = 0;
		// chain all empty pages, starting at entry 0
		for (int i = 0; i < pageCount; i++) {
			directorySequences[i] = bb.getInt();
			int flags = bb.getInt();
			if ((flags & SEQ_FLAG_EMPTY) == SEQ_FLAG_EMPTY) {
				/*
				 * append page to the chain of empty pages and mark it as the end of that chain
				 */
				directorySequences[lastEmptyPages] = i;
				directorySequences[i] = -1; // mark end of chain
				lastEmptyPages = i;
				emptyPageCount++;
			}
		}
		// page 0 only heads the chain of empty pages
		emptyPageCount--;
	}

	protected void createVirtualDisk(File specFile, int fileSize, int logSize, boolean useMemoryMapping)
			throws IOException {
		vdisk = (useMemoryMapping ? VirtualDisk.create(specFile, fileSize, logSize)
				: VirtualDiskDirect.create(specFile, fileSize, logSize));
		// build directory header entries
		for (int i = 1; i < pageCount; i++) {
			// Page 0 only heads the empty chain and never holds an object, so its header entry is
			// not written.
			DirectoryEntryHeader headerDirEntry = new DirectoryEntryHeader(i);
			headerDirEntry.save(this, 0);
		}
		// build directory sequence entries, all pages chained as empty
		for (int i = 0; i < pageCount; i++) {
			// Example: 4 pages give the chain 0→1→2→3→-1 with 3 usable free pages.
			int nextPageNo = (i < pageCount - 1 ? i + 1 : -1);
			setDirSeqEntry(0, i, nextPageNo, SEQ_FLAG_EMPTY);
			directorySequences[i] = nextPageNo; // cache current sequence locally

		}
		emptyPageCount = pageCount - 1;
		// flush all changes to file
		vdisk.commit(0);
	}

	/**
	 * Writes only the on-disk entry under txId; directorySequences is not updated here.
	 */
	protected final void setDirSeqEntry(long txId, int pageNo, int nextPageNo, int flags) throws IOException {
		int directorySequenceOffset = dirSeqOffset + (pageNo * DIR_SEQUENCE_ENTRY_SIZE);
		vdisk.putInt(txId, directorySequenceOffset + SEQ_NEXT_PAGE, nextPageNo);
		vdisk.putInt(txId, directorySequenceOffset + SEQ_FLAGS, flags);
	}

	public void setMaxReliability(boolean value) {
		vdisk.setMaxReliability(value);
	}

	public boolean getMaxReliability() {
		return vdisk.getMaxReliability();
	}

	public File getFileSpec() {
		return vdisk.getFileSpec();
	}

	public File[] getLogFileSpecs() {
		return vdisk.getLogFileSpecs();
	}

	public void attach(int containerId, HashMap<Long, Long> objectLinks) {
		// Example: containerId 3 and id 5 give 196613. Keys stay distinct only while id is below
		// 65536.
		linkKey = new Long((((long) containerId) << 16) | id);
		for (Object objectUID : directoryHeaders.keySet()) {
			objectLinks.put((Long) objectUID, linkKey);
		}
		this.containerId = containerId;
		this.objectLinks = objectLinks;
	}

	/**
	 * Cache changes are applied only after the disk commit returns, so a failing disk commit
	 * leaves them pending.
	 */
	public void commit(long txId) throws IOException {
		vdisk.commit(txId);
		commitHeaderCacheChanges(txId);
	}

	public void rollback(long txId) throws IOException {
		// The cache is reverted before the disk, so it is reverted even if vdisk.rollback throws.
		rollbackHeaderCacheChanges(txId);
		vdisk.rollback(txId);
	}

	public int getId() {
		return id;
	}

	public void checkpoint() throws IOException {
		// Any memory image is closed and its buffer dropped before the disk-backed instance
		// checkpoints.
		switchToDisk();
		vdisk.checkpoint();
	}

	public void close() throws IOException {
		if (vdisk != null) {
			vdisk.close();
			vdisk = null;
		}
		if (directoryHeaders != null) {
			directoryHeaders.clear();
			directoryHeaders = null;
		}
		directorySequences = null;
		if (pendingHeaderCacheChanges != null) {
			pendingHeaderCacheChanges.clear();
			pendingHeaderCacheChanges = null;
		}
		objectLinks = null;
		if (objectWriteStream != null) {
			objectWriteStream.close();
			objectWriteStream = null;
		}
		objectReadBuffer = null;
	}

	public long getTotalSize() {
		return pageCount * pageSize;
	}

	public long getUsedSize() {
		return (pageCount - emptyPageCount) * pageSize;
	}

	/**
	 * Averages the page count of at most 100 objects and rounds log2 of the average byte size to
	 * the nearest integer. Example: average 3 pages of 4096 bytes is 12288, log2 is 13.58, giving
	 * 16384.
	 */
	public int getOptimumPageSize() {
		long usedCount = 0;
		int c = 0;
		Iterator it = directoryHeaders.keySet().iterator();
		while (it.hasNext() && c < 100) {
			Object key = it.next();
			usedCount += directoryHeaders.get(key).pageCount;
			c++;
		}
		usedCount = (int) (c > 0 ? usedCount / c : 1);
		return (int) Math.pow(2, (int) ((Math.log((int) usedCount * pageSize) / Math.log(2)) + 0.5));
	}

	public int getObjectCount() {
		return directoryHeaders.size();
	}

	public Iterator<Long> getObjectUIDs() {
		return directoryHeaders.keySet().iterator();
	}

	public void appendObjectUIDs(UIDVector vector) {
		for (Long objectUID : directoryHeaders.keySet()) {
			vector.add(objectUID.longValue());
		}
	}

	/**
	 * uid acts as a floor: the result is the larger of uid and the largest stored UID.
	 */
	public long getMaxObjectUID(long uid) {
		for (Long directoryKey : directoryHeaders.keySet()) {
			long value = directoryKey.longValue();
			if (value > uid) {
				uid = value;
			}
		}
		return uid;
	}

	/**
	 * Changes are grouped per transaction and kept in the order they were made.
	 */
	protected void appendHeaderCacheChange(long txId, ObjectStoreHeaderChange change) {
		Long txIdObj = new Long(txId);
		ArrayList<ObjectStoreHeaderChange> changes = pendingHeaderCacheChanges.get(txIdObj);
		if (changes == null) {
			changes = new ArrayList<ObjectStoreHeaderChange>();
			pendingHeaderCacheChanges.put(txIdObj, changes);
		}
		changes.add(change);
	}

	/**
	 * Applied in append order; a transaction without changes is a no-op.
	 */
	protected void commitHeaderCacheChanges(long txId) {
		Long txIdObj = Long.valueOf(txId);
		ArrayList<ObjectStoreHeaderChange> changes = pendingHeaderCacheChanges.get(txIdObj);
		if (changes == null) {
			return;
		}
		int size = changes.size();
		for (int i = 0; i < size; i++) {
			changes.get(i).commit();
		}
		pendingHeaderCacheChanges.remove(txIdObj);
	}

	protected void rollbackHeaderCacheChanges(long txId) {
		Long txIdObj = Long.valueOf(txId);
		ArrayList<ObjectStoreHeaderChange> changes = pendingHeaderCacheChanges.get(txIdObj);
		if (changes == null) {
			return;
		}
		int size = changes.size();
		for (int i = 0; i < size; i++) {
			// Undone in append order, not in reverse.
			changes.get(i).rollback();
		}
		pendingHeaderCacheChanges.remove(txIdObj);
	}

	/**
	 * An existing cached header means update, otherwise insert. false means not enough empty
	 * pages; an ArrayIndexOutOfBoundsException also drops the cached header and yields false.
	 */
	public boolean putObject(long txId, long objectUID, Object object) throws IOException {
		Long objectUIDObj = new Long(objectUID);
		DirectoryEntryHeader entryHeader = directoryHeaders.get(objectUIDObj);
		boolean ok = false;
		try {
			ok = (entryHeader == null ? insertObjectImpl(txId, objectUID, object)
					: updateObjectImpl(txId, entryHeader, objectUID, object));
		} catch (ArrayIndexOutOfBoundsException e) {
			directoryHeaders.remove(objectUIDObj);
		}
		return ok;
	}

	protected boolean insertObjectImpl(long txId, long objectUID, Object object) throws IOException {
		if (objectWriteStream == null) {
			// The write stream is reused between calls to avoid reallocating it.
			objectWriteStream = new BufferOutputStream(pageSize);
		} else {
			objectWriteStream.reset();
		}
		NoahObjectTools.objectToStream(object, objectWriteStream);
		byte b[] = objectWriteStream.toByteArray();
		int contentSize = objectWriteStream.size();
		// calculate number of pages for chunk
		int pageCount = (int) Math.ceil(contentSize / (double) pageSize);
		// Nothing has been written yet when this returns false.
		if (pageCount > emptyPageCount) {
			return false; // not enough empty pages
		}
		// insert chunk pages into chain
		int offset = 0;
		// Pages are taken from the head of the empty chain. directorySequences is only read here;
		// the new head, nextFreePage, is handed to the Insert change.
		int firstFreePage = directorySequences[0];
		int lastFreePage = firstFreePage;
		int nextFreePage = -1;
		for (int i = 0; i < pageCount; i++) {
			nextFreePage = directorySequences[lastFreePage]; // get next page
			setDirSeqEntry(txId, lastFreePage, nextFreePage, 0); // set next page, remove empty flag
			int position = pageDataOffset + (pageSize * lastFreePage);
			int chunkSize = Math.min(contentSize - offset, pageSize);
			vdisk.put(txId, position, b, offset, chunkSize);
			// Advances by a whole page; only the final chunk may be shorter than pageSize.
			offset += pageSize;
			// lastFreePage must end on the object's final page, while nextFreePage ends as the
			// page after it in the empty chain.
			if (i < pageCount - 1) {
				lastFreePage = nextFreePage; // advance to next free page, the final one remains the last page
			}
		}
		// mark end of the object's chain
		setDirSeqEntry(txId, lastFreePage, -1, 0);
		// build header internally and add to cache
		DirectoryEntryHeader entryHeader = new DirectoryEntryHeader(firstFreePage, objectUID, pageCount, lastFreePage);
		// The on-disk header is written now; directoryHeaders learns of it only through the Insert
		// change.
		entryHeader.save(this, txId);
		// flush all page index changes within transaction to disk
		vdisk.flushLog(txId);
		// store changes in cache
		appendHeaderCacheChange(txId, new ObjectStoreHeaderChange.Insert(this, -pageCount, entryHeader,
				new Long(objectUID), nextFreePage, lastFreePage));
		return true;
	}

	/**
	 * The first page stays; shrinking releases the tail of the chain, growing appends pages from
	 * the empty chain, and equal sizes just overwrite in place.
	 */
	protected boolean updateObjectImpl(long txId, DirectoryEntryHeader entryHeader, long objectUID, Object object) throws IOException {	
		int oldPageCount = entryHeader.pageCount;
		int lastFreePage = entryHeader.lastPage;
		// get content size and use size to get needed page amount
		if (objectWriteStream == null) {
			// The old object's size is only the initial capacity of the stream.
			objectWriteStream = new BufferOutputStream(oldPageCount * pageSize); // use size of old object as minimum
		} else {
			objectWriteStream.reset();
		}
		NoahObjectTools.objectToStream(object, objectWriteStream);
		byte b[] = objectWriteStream.toByteArray();

		int contentSize = objectWriteStream.size();
		// calculate number of pages for chunk
		int pageCount = (int) Math.ceil(contentSize / (double) pageSize);
		if (pageCount > oldPageCount) {
			// check if there are enough empty pages for storing additional chunk pages
			if (pageCount - oldPageCount > emptyPageCount) {
				return false;
			}
		}
		int lastReleasedPage = -1;
		int removeLastPage = -1;
		int changePageCount = 0;
		if (oldPageCount > pageCount) {
			// remove pages from object chain
			changePageCount = pageCount - entryHeader.pageCount;
			// find page to become the end of the chain
			int newLastPage = entryHeader.firstPage;
			// Follows pageCount - 1 links from firstPage to reach the page that stays last.
			for (int i = 0; i < pageCount - 1; i++) {
				newLastPage = directorySequences[newLastPage];
			}
			removeLastPage = newLastPage;
			// mark the pages following the new end of the chain as empty
			for (int releasedPage = directorySequences[newLastPage]; releasedPage != -1; releasedPage = directorySequences[releasedPage]) {
				setDirSeqEntry(txId, releasedPage, -1, SEQ_FLAG_EMPTY);
				if (directorySequences[releasedPage] == -1) {
					lastReleasedPage = releasedPage;
				}
			}
			setDirSeqEntry(txId, removeLastPage, -1, 0);
			/*
			 * remove allocated pages from chain => update entry - firstPage remains
			 * unchanged - last page becomes last page of the chunk page of the new object
			 * for updating sequence
			 */
			// build header internally and add to cache
			entryHeader.pageCount = pageCount;
			entryHeader.lastPage = removeLastPage;
			entryHeader.save(this, txId);
		} else if (oldPageCount < pageCount) {
			// add pages to object chain
			changePageCount = pageCount - entryHeader.pageCount;
			if (changePageCount > emptyPageCount) {
				// not enough empty pages
				return false;
			}
			// New pages come from the head of the empty chain and are linked behind the current
			// last page.
			int newPage = directorySequences[0];
			// link current last page to first new page, remove empty flag
			setDirSeqEntry(txId, entryHeader.lastPage, newPage, 0);
			for (int i = 0; i < changePageCount; i++) {
				// prefetch next page
				int nextPage = directorySequences[newPage];
				// link page to next page, remove empty flag
				setDirSeqEntry(txId, newPage, nextPage, 0);
				if (i < changePageCount - 1) {
					// advance to next page
					newPage = nextPage;
				}
			}
		    // ensure last page is also end of sequence
			setDirSeqEntry(txId, newPage, -1, 0);

			// update last page info in dir entry
			removeLastPage=newPage;
			// update header and add to cache
			entryHeader.pageCount = pageCount;
			entryHeader.lastPage = removeLastPage;
			entryHeader.save(this, txId);
		}
		// update pages in actual chain
		int pageOffset = 0;
		int updatePageNo = entryHeader.firstPage;
		// Rewrites every page of the object, including unchanged ones, since the whole object was
		// reserialized.
		for (int i = 0; i < pageCount; i++) {
			int position = pageDataOffset + (pageSize * updatePageNo);
			int chunkSize = Math.min(contentSize - pageOffset, pageSize);
			vdisk.put(txId, position, b, pageOffset, chunkSize);
			pageOffset += pageSize;
			updatePageNo = directorySequences[updatePageNo];
			if (updatePageNo == -1) {
				// end of the cached chain -> continue with the pages taken from the empty chain
				updatePageNo = directorySequences[0];
			}
		}
		// flush all page changes within transaction to disk
		vdisk.flushLog(txId);
		// keep cache of pending changes
		if (oldPageCount > pageCount) {
			// Shrinking hands over the released tail; growing hands over the old last page. Equal
			// page counts record no header change.
			appendHeaderCacheChange(txId, new ObjectStoreHeaderChange.Update(this, changePageCount, new Long(objectUID),
					lastReleasedPage, removeLastPage));
		} else if (oldPageCount < pageCount) {
			appendHeaderCacheChange(txId, new ObjectStoreHeaderChange.Update(this, changePageCount, new Long(objectUID),
					lastFreePage, removeLastPage));
		}
		return true;
	}

	public void removeObject(long txId, long objectUID) throws IOException {
		Long objectUIDObj = new Long(objectUID);
		DirectoryEntryHeader entryHeader = directoryHeaders.get(objectUIDObj);
		if (entryHeader == null) {
			return;
		}
		removeObjectImpl(txId, entryHeader, objectUIDObj);
	}

	protected void removeObjectImpl(long txId, DirectoryEntryHeader entryHeader, Long objectUID) throws IOException {
		// keep remove data to be able to undo removal if necessary
		int firstRemovedPage = entryHeader.firstPage;
		// Read before clear(), which resets these fields.
		int lastRemovedPage = entryHeader.lastPage;
		int removedPageCount = entryHeader.pageCount;
		// update entry header to mark entry as not used
		entryHeader.clear();
		// write cleared entry header
		entryHeader.save(this, txId);
		// mark objects pages in sequence as empty/free (no changes need on chain, since
		// only all added to empty chain
		int pageNo = firstRemovedPage;
		// The cached chain still holds the object's links, so it is walked to free every page.
		while (pageNo != -1) {
			setDirSeqEntry(txId, pageNo, -1, SEQ_FLAG_EMPTY);
			pageNo = directorySequences[pageNo];
		}
		// flush all page changes within transaction to disk
		vdisk.flushLog(txId);
		// update cache
		appendHeaderCacheChange(txId, new ObjectStoreHeaderChange.Remove(this, removedPageCount, entryHeader, objectUID,
				firstRemovedPage, lastRemovedPage));
	}

	/**
	 * Returns null for an unknown UID; bounds and stream errors while reading become
	 * CorruptedDataException.
	 */
	public Object getObject(long objectUID) throws IOException {
		try {
			byte b[] = readObjectBuffer(objectUID);
			return (b != null ? ObjectTools.bufferToObject(b) : null);
		} catch (StreamCorruptedException ex) {
			throw new CorruptedDataException(ex.getMessage());
		} catch (IndexOutOfBoundsException ex) {
			throw new CorruptedDataException(ex.getMessage());
		}
	}

	protected byte[] readObjectBuffer(long objectUID) throws IOException {
		DirectoryEntryHeader entryHeader = directoryHeaders.get(new Long(objectUID));
		if (entryHeader == null) {
			return null;
		}
		// A removal not yet committed leaves the cleared header in directoryHeaders with objectUID
		// -1; it counts as absent.
		if (entryHeader.objectUID == -1l) {
			return null;
		}
		int currentPageNo = entryHeader.firstPage;
		// The returned array is shared, covers whole pages, may be longer than the object and is
		// overwritten by the next read.
		int byteBufferCount = entryHeader.pageCount * pageSize;
		if (objectReadBuffer == null || objectReadBuffer.length<byteBufferCount) {
			objectReadBuffer = new byte[byteBufferCount];
		}
		int dst = 0;
		while (currentPageNo != -1) {
			int len = pageSize;
			// read contiguous chunk pages at once
			int firstPageNo = currentPageNo;
			int pageNo = currentPageNo;
			currentPageNo = directorySequences[pageNo];
			// Consecutive page numbers are merged into one read of up to about 128 KiB. Example:
			// pages 7, 8 and 9 of 4096 bytes become one 12288-byte read.
			while (currentPageNo != -1 && currentPageNo == (pageNo + 1) && len < (128 * 1024)) {
				pageNo = currentPageNo;
				currentPageNo = directorySequences[pageNo];
				len += pageSize;
			}
			// read chunk
			vdisk.get(pageDataOffset + (firstPageNo * pageSize), objectReadBuffer, dst, len);
			dst += len;
		}
		return objectReadBuffer;
	}

	public void dump(OpenStringBuffer sb) {
		sb.append("ObjectStore {").append("pageSize:").append(pageSize).append(",").append("pageCount:")
				.append(pageCount).append(",").append("emptyPageCount:").append(emptyPageCount).append("}")
				.appendNewLine();
		for (Long objectUID : directoryHeaders.keySet()) {
			directoryHeaders.get(objectUID).dump(sb);
		}
		sb.append("End ObjectStore").appendNewLine();
	}

	public boolean visitObjects(PersistentEntityStore.ObjectVisitor visitor) {
		for (Long objectUID : directoryHeaders.keySet()) {
			try {
				// An IOException on one object is printed and visiting continues; only a false
				// from the visitor stops it.
				if (!visitor.visit((Entity) getObject(objectUID))) {
					return false;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}
}
