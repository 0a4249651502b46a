/*
 * Holds one directory header entry of an ObjectStore in memory: the stored object's UID, its page
 * count and its last page, identified by the object's first page number. An entry can be read from
 * the virtual disk at a given entry offset. save() writes it back within a transaction. clear()
 * resets it to the unused state, with UID -1 and no pages.
 */
package com.elvovia.noah.entities.store;

import com.elvovia.noah.common.string.OpenStringBuffer;

import java.io.IOException;

public class DirectoryEntryHeader {
  public int firstPage;
  public long objectUID;
  public int pageCount;
  public int lastPage;

  protected DirectoryEntryHeader(int firstPage) {
    this(firstPage, -1, 0, 0);
  }

  protected DirectoryEntryHeader(int firstPage, long objectUID, int pageCount, int lastPage) {
    this.firstPage = firstPage;
    this.objectUID = objectUID;
    this.pageCount = pageCount;
    this.lastPage = lastPage;
  }

  protected DirectoryEntryHeader(ObjectStore objectStore, int dirEntryOffset, int firstPage) {
    this.firstPage = firstPage;
    objectUID = objectStore.vdisk.getLong(dirEntryOffset + ObjectStore.HEAD_OBJECT_UID);
    pageCount = objectStore.vdisk.getInt(dirEntryOffset + ObjectStore.HEAD_PAGE_COUNT);
    lastPage = objectStore.vdisk.getInt(dirEntryOffset + ObjectStore.HEAD_LAST_PAGE);
  }

  protected void save(ObjectStore objectStore, long txId) throws IOException {
    // The entry's offset comes from firstPage: with dirHeadOffset 0, page 3 gives 3 * 16 = 48.
    int dirEntryOffset = objectStore.dirHeadOffset + firstPage * ObjectStore.DIR_HEADER_ENTRY_SIZE;
    objectStore.vdisk.putLong(txId, dirEntryOffset + ObjectStore.HEAD_OBJECT_UID, objectUID);
    objectStore.vdisk.putInt(txId, dirEntryOffset + ObjectStore.HEAD_PAGE_COUNT, pageCount);
    objectStore.vdisk.putInt(txId, dirEntryOffset + ObjectStore.HEAD_LAST_PAGE, lastPage);
  }

  protected void clear() {
    objectUID = -1;
    pageCount = 0;
    lastPage = 0;
  }

  public void dump(OpenStringBuffer sb) {
    sb.append("DirEntry {")
        .append("firstPage:").append(firstPage).append(",")
        .append("objectUID:").append(objectUID).append(",")
        .append("pageCount:").append(pageCount).append(",")
        .append("lastPage:").append(lastPage).append("}").appendNewLine();
  }
}
