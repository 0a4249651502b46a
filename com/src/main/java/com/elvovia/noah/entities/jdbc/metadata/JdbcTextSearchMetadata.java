/*
 * Keeps a keyword index for text search in two tables: one maps keyword ids to keywords, the other
 * links keyword ids to collection, entity and field uids. createTextSearchTables creates both
 * tables if needed and seeds lastKeywordID. It must run before any new keyword id is assigned.
 * updateTextIndex breaks a field value into words and passes each one to updateTextIndexTables.
 * That method either writes the rows through SQL or, when writers are given, appends delimited
 * records to them. getSearchSubselect builds the query that finds entities by word prefixes, and
 * removeTextIndex drops an entity's links.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.TextSearchSpec;

import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class JdbcTextSearchMetadata {

	String schema;
	/**
	 * Shared set of table names already known to exist, stored as lowercase "schema.table";
	 * createTextSearchTables adds to it, so later calls skip the metadata lookup.
	 */
	HashSet<String> tables;
	protected static final String SEARCH_KEYS_TABLE_NAME = "jfx_searchkeys";
	protected static final String SEARCH_MAP_TABLE_NAME = "jfx_searchmap";
	
	/**
	 * Highest keyword id handed out so far. It is seeded from max(keywordid) and incremented
	 * before each new keyword is stored. On an empty table max is NULL and getInt gives 0, so the
	 * first id is 1.
	 */
	AtomicInteger lastKeywordID;  
	/**
	 * Word-to-id cache used only in writer mode and created on first use. Each keyword is written
	 * to the keyword writer once per instance, and later occurrences reuse its id.
	 */
	HashMap<String, Integer> keywordMap;

	public JdbcTextSearchMetadata(String schema, HashSet<String> tables) {
		super();
		this.schema = schema;
		this.tables = tables;
	}
	
	/**
	 * Returns a subselect of entity uids whose indexed field has a keyword starting with any of
	 * the words. Example: "red car" gives the condition (k.keyword like 'red%' or k.keyword like
	 * 'car%') after the collection and field filters.
	 */
	public String getSearchSubselect(long collectionUID, int fieldUID, String searchText) {
		StringBuffer ret = new StringBuffer();
		ret.append("select distinct m.entityuid");
		ret.append(" from ").append(schema).append('.').append(SEARCH_KEYS_TABLE_NAME).append(" as k left join ");
		ret.append(schema).append('.').append(SEARCH_MAP_TABLE_NAME).append(" as m on k.keywordid = m.keywordid");
		ret.append(" where m.collectionuid = ").append(collectionUID).append(" and m.fielduid = ").append(fieldUID);
		ret.append(" and (");
		boolean rhsCondition = false;
		// Splitting on a single whitespace character gives empty pieces for runs of spaces; the
		// length check skips them.
		for(String word : searchText.split("\\s")) {
			word = word.trim();
			if (word.length() > 0) {
				if (rhsCondition) {
					ret.append(" or ");
				}
				// quotes are doubled so the search text stays inside the SQL literal
				ret.append("k.keyword like '").append(word.replace("'", "''")).append("%'");
				rhsCondition = true;
			}
		}
		// Text without words is an empty prefix, which every keyword matches, as like '%' does.
		if (!rhsCondition) {
			ret.append("1=1");
		}
		ret.append(")");
		return ret.toString();
	}	
	
	/**
	 * Records one word for one entity field. Without a keyword writer it uses stmt: it looks up
	 * the keyword id, inserts a keyword row if the word is new, then inserts a map row. With
	 * writers, stmt is not touched; it appends "id~word|" for new words and
	 * "keywordID~collectionUID~entityUID~fieldUID|" for each occurrence.
	 */
	protected void updateTextIndexTables(NoahContext context, String word, Statement stmt, long collectionUID, long entityUID, int fieldUID, 
										Writer keywordWriter, Writer mapWriter) throws NoahException{
		ResultSet rs = null;
		try {
			int keywordID;
			if (keywordWriter == null) {
				rs = stmt.executeQuery("select keywordid from " + schema + '.' + SEARCH_KEYS_TABLE_NAME + " where keyword = '" + word + "'");
				if (rs.next()) {
					keywordID = rs.getInt(1);
				} else {
					keywordID = lastKeywordID.addAndGet(1);
					stmt.executeUpdate("insert into " + schema + '.' + SEARCH_KEYS_TABLE_NAME + 
							" (keywordid, keyword) values(" + keywordID + ", '" + word + "')");
				}
				rs.close();
				stmt.executeUpdate("insert into " + schema + '.' + SEARCH_MAP_TABLE_NAME + 
						" (keywordid, collectionuid, entityuid, fielduid) values(" + keywordID + ", " + collectionUID + ", " + entityUID + ", " + fieldUID + ")");
			} else {
				if (this.keywordMap == null) {
					this.keywordMap = new HashMap<>();
				}
				if (!keywordMap.containsKey(word)) {
					keywordID = lastKeywordID.addAndGet(1);
					keywordMap.put(word, keywordID);
					keywordWriter.append(String.valueOf(keywordID)).append('~').append(word).append('|');
				} else {
					keywordID = keywordMap.get(word);
				}
				mapWriter.append(String.valueOf(keywordID)).append('~').append(String.valueOf(collectionUID)).append('~').
					append(String.valueOf(entityUID)).append('~').append(String.valueOf(fieldUID)).append('|');
				
			}
		} catch (Exception e) {
			context.handleException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				context.logException(e);
			}
		}
	}
	
	/**
	 * Re-indexes one field value. The text from searchSpec.toKeywords is split into maximal runs
	 * of letters, so digits and punctuation end a word. Each word that meets the minimum size and
	 * is not excluded goes to updateTextIndexTables. Example: if toKeywords yields "ab1 cde" and
	 * the minimum is 3, only "cde" is indexed.
	 */
	public void updateTextIndex(NoahContext context, long collectionUID, long entityUID,String fieldVal, TextSearchSpec searchSpec, 
							    Connection con, Writer keywordWriter, Writer mapWriter) throws NoahException {

		int fieldUID = searchSpec.getFieldUID();
		char[] data = searchSpec.toKeywords(fieldVal);
		Statement stmt = null;
		try {
			// In SQL mode the old map rows for this entity and field are deleted first, so
			// indexing again replaces the entries instead of adding to them. In writer mode no
			// statement is created and stmt stays null.
			if (keywordWriter == null) {
				stmt = con.createStatement();
				stmt.executeUpdate("delete from " + schema + '.' + SEARCH_MAP_TABLE_NAME + 
						" where collectionuid = " + collectionUID + " and entityuid = " + entityUID + " and fielduid = " + fieldUID);
			}
			if (data != null) {
				int word_start = -1;
				int length = data.length;
				int i = 0;
				for (i = 0; i < length; i++) {
					if (Character.isLetter(data[i])) {
						if (word_start == -1) {
							word_start = i;
						}
					} else {
						if (word_start != -1) {
							String word = new String(data, word_start, i - word_start);
							word_start = -1;
							if (word.length() >= searchSpec.getMinWordSize() && !searchSpec.isWordExcluded(word)) {
								updateTextIndexTables(context, word, stmt, collectionUID, entityUID, fieldUID, keywordWriter, mapWriter);
							}
						}
					}
				}
				// A word that runs to the end of the data has no following non-letter to close it
				// inside the loop, so it is flushed here.
				if (word_start >= 0) {
					String word = new String(data, word_start, i - word_start);
					if (word.length() >= searchSpec.getMinWordSize() && !searchSpec.isWordExcluded(word)) {
						updateTextIndexTables(context, word, stmt, collectionUID, entityUID, fieldUID, keywordWriter, mapWriter);
					} 
				}
			}
		} catch (Exception e) {
			context.handleException(e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				context.logException(e);
			}
			
		}
	}	
	
	/**
	 * Deletes the map rows for every field of the entity. Keyword rows stay, so their ids remain
	 * valid for later indexing.
	 */
	public void removeTextIndex(NoahContext context, long collectionUID, long entityUID, Connection con) throws NoahException {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.executeUpdate("delete from " + schema + '.' + SEARCH_MAP_TABLE_NAME + 
						" where collectionuid = " + collectionUID + " and entityuid = " + entityUID);
		} catch (Exception e) {
			context.handleException(e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				context.logException(e);
			}
			
		}
	}	
	
	/**
	 * Creates a table and its indexes only when the cached set and the database metadata both show
	 * no columns for it. lastKeywordID is set from the keyword table only on the first successful
	 * call.
	 */
	public void createTextSearchTables(NoahContext context, Connection con) throws NoahException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
			if (!tables.contains((schema + '.' + SEARCH_KEYS_TABLE_NAME).toLowerCase())) {
				rs = con.getMetaData().getColumns(null, schema, SEARCH_KEYS_TABLE_NAME, null);
				if (!rs.next()) {
					stmt.executeUpdate("create table " + schema + '.' + SEARCH_KEYS_TABLE_NAME + 
								"(keywordid integer not null," +
								"keyword varchar(80) not null," +
								"primary key (keywordid))");
					stmt.executeUpdate("create index idx_jfx_searchkeys_keyword on " + schema + '.' + SEARCH_KEYS_TABLE_NAME + " (keyword)");
				}
				rs.close();
				tables.add((schema + '.' + SEARCH_KEYS_TABLE_NAME).toLowerCase());
			}
			if (!tables.contains((schema + '.' + SEARCH_MAP_TABLE_NAME).toLowerCase())) {
				rs = con.getMetaData().getColumns(null, schema, SEARCH_MAP_TABLE_NAME, null);
				if (!rs.next()) {
					stmt.executeUpdate("create table " + schema + '.' + SEARCH_MAP_TABLE_NAME + 
								"(keywordid integer not null," +
								"collectionuid bigint," +
								"entityuid bigint," +
								"fielduid integer)");
					stmt.executeUpdate("create index idx_jfx_searchmap_uid on " + schema + '.' + SEARCH_MAP_TABLE_NAME + 
							" (keywordid, collectionuid, fielduid)");
					stmt.executeUpdate("create index idx_jfx_searchmap_uid2 on " + schema + '.' + SEARCH_MAP_TABLE_NAME + 
							" (collectionuid, entityuid, fielduid)");
				} 
				rs.close();
				tables.add((schema + '.' + SEARCH_MAP_TABLE_NAME).toLowerCase());
			}
			if (this.lastKeywordID == null) {
				rs = stmt.executeQuery("select max(keywordid) from " + schema + '.' + SEARCH_KEYS_TABLE_NAME);
				rs.next();
				this.lastKeywordID = new AtomicInteger(rs.getInt(1));
				rs.close();
			}
		} catch (Exception e) {
			context.handleException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				context.logException(e);
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				context.logException(e);
			}
			
		}
	}	
}
