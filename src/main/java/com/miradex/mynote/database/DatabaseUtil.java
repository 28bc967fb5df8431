/*
 * Moves one content record or a list of them through the state change named by a RecordAction and
 * saves the outcome. Each path first calls moveToNextStatus, and the status that results picks the
 * database step: NULL deletes the row, IN_CLOUD or TO_BE_DELETED writes it, and any other status
 * leaves the table unchanged. The result is the count that the ContentObject database methods
 * return. Single-record paths pass RecordStatusException to the caller, while list paths print the
 * error and skip that item, so one bad record does not stop the batch.
 */
package com.miradex.mynote.database;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class DatabaseUtil {

	/**
	 * Null content returns 0 without any state change.
	 */
	public static <T extends ContentObject> int process(T content,
			ContentContract.RecordAction action) throws ContentObject.RecordStatusException {
		int result = 0;
		if (content != null) {
			switch (action) {
			case INSERT_OR_UPDATE:
				result = doInsertOrUpdate(content);
				break;
			case DELETE:
				result = doDelete(content);
				break;
			case UPLOAD:
				result = doUpload(content);
				break;
			case DOWNLOAD:
				result = doDownload(content);
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * A null list returns 0; errors on single items are absorbed in the helpers below.
	 */
	public static <T extends ContentObject> int process(List<T> content,
			ContentContract.RecordAction action) {
		int result = 0;
		if (content != null) {
			switch (action) {
			case INSERT_OR_UPDATE:
				result = doInsertOrUpdate(content);
				break;
			case DELETE:
				result = doDelete(content);
				break;
			case UPLOAD:
				result = doUpload(content);
				break;
			case DOWNLOAD:
				result = doDownload(content);
			default:
				break;
			}
		}
		return result;
	}

	private static <T extends ContentObject> int doInsertOrUpdate(T content)
			throws ContentObject.RecordStatusException {
		content.moveToNextStatus(ContentContract.RecordAction.INSERT_OR_UPDATE);
		// Users keep the remoteId they already carry; any other record that has just become NEW
		// gets a UUID with its four hyphens removed, which leaves 32 lowercase hex characters.
		if (!(content instanceof User))
			if (content.getRecordStatus() == ContentContract.RecordStatus.NEW) {
				// 新数据获得唯一remoteId，UUID自动生成，去掉横杠-
				content.setRemoteId(UUID.randomUUID().toString()
						.replace("-", "").toLowerCase());
			}
		int i = 0;
		// A status of NULL after the change means there is nothing to store, so 0 is returned.
		if (content.recordStatus != ContentContract.RecordStatus.NULL)
			i = content.insertOrUpdateDatabase();
		return i;
	}

	private static <T extends ContentObject> int doInsertOrUpdate(
			List<T> content) {
		List<T> iuList = new LinkedList<T>();
		for (T t : content) {
			try {
				t.moveToNextStatus(ContentContract.RecordAction.INSERT_OR_UPDATE);
				if (!(t instanceof User))
					if (t.getRecordStatus() == ContentContract.RecordStatus.NEW) {
						// 新数据获得唯一remoteId，UUID自动生成，去掉横杠-
						t.setRemoteId(UUID.randomUUID().toString()
								.replace("-", "").toLowerCase());
					}
				iuList.add(t);
			} catch (ContentObject.RecordStatusException e) {
				e.printStackTrace();
			}
		}
		// Items whose state change failed are left out of the batch write.
		return ContentObject.insertOrUpdateDatabase(iuList);
	}

	private static <T extends ContentObject> int doUpload(T content)
			throws ContentObject.RecordStatusException {
		// IN_CLOUD rewrites the row, NULL removes it, and any other status leaves the database
		// untouched and returns 0.
		content.moveToNextStatus(ContentContract.RecordAction.UPLOAD);
		int i = 0;
		if (content.getRecordStatus() == ContentContract.RecordStatus.IN_CLOUD)
			i = content.insertOrUpdateDatabase();
		else if (content.getRecordStatus() == ContentContract.RecordStatus.NULL)
			i = content.deleteDatabase();
		return i;
	}

	private static <T extends ContentObject> int doUpload(List<T> content) {
		int result = 0;
		// An empty list returns 0 without touching the database.
		if (content.size() > 0) {
			List<T> iuList = new LinkedList<T>();
			List<T> dList = new LinkedList<T>();
			for (T t : content) {
				try {
					t.moveToNextStatus(ContentContract.RecordAction.UPLOAD);
					if (t.getRecordStatus() == ContentContract.RecordStatus.IN_CLOUD)
						iuList.add(t);
					else if (t.getRecordStatus() == ContentContract.RecordStatus.NULL)
						dList.add(t);
				} catch (ContentObject.RecordStatusException e) {
					e.printStackTrace();
				}
			}
			// The result is the sum of rows written plus rows deleted.
			result += ContentObject.insertOrUpdateDatabase(iuList);
			result += ContentObject.deleteDatabase(dList);
		}
		return result;
	}

	private static <T extends ContentObject> int doDownload(T content)
			throws ContentObject.RecordStatusException {
		// Only a record that ends up IN_CLOUD is written; every other status returns 0.
		content.moveToNextStatus(ContentContract.RecordAction.DOWNLOAD);
		int i = 0;
		if (content.getRecordStatus() == ContentContract.RecordStatus.IN_CLOUD)
			i = content.insertOrUpdateDatabase();
		return i;
	}

	private static <T extends ContentObject> int doDownload(List<T> content) {
		int result = 0;
		if (content.size() > 0) {
			List<T> iuList = new LinkedList<T>();
			for (T t : content) {
				try {
					t.moveToNextStatus(ContentContract.RecordAction.DOWNLOAD);
					if (t.getRecordStatus() == ContentContract.RecordStatus.IN_CLOUD)
						iuList.add(t);
				} catch (ContentObject.RecordStatusException e) {
					e.printStackTrace();
				}
			}
			result += ContentObject.insertOrUpdateDatabase(iuList);
		}
		return result;
	}

	private static <T extends ContentObject> int doDelete(List<T> content) {
		int result = 0;
		if (content.size() > 0) {
			List<T> iuList = new LinkedList<T>();
			List<T> dList = new LinkedList<T>();
			for (T t : content) {
				try {
					// NULL means the row is removed now, while TO_BE_DELETED keeps the row and
					// saves it with that status.
					t.moveToNextStatus(ContentContract.RecordAction.DELETE);
					if (t.getRecordStatus() == ContentContract.RecordStatus.NULL)
						dList.add(t);
					else if (t.getRecordStatus() == ContentContract.RecordStatus.TO_BE_DELETED)
						iuList.add(t);
				} catch (ContentObject.RecordStatusException e) {
					e.printStackTrace();
				}
			}
			result += ContentObject.insertOrUpdateDatabase(iuList);
			result += ContentObject.deleteDatabase(dList);
		}
		return result;
	}

	private static <T extends ContentObject> int doDelete(T content)
			throws ContentObject.RecordStatusException {
		int i = 0;
		content.moveToNextStatus(ContentContract.RecordAction.DELETE);
		if (content.getRecordStatus() == ContentContract.RecordStatus.NULL)
			i = content.deleteDatabase();
		else if (content.getRecordStatus() == ContentContract.RecordStatus.TO_BE_DELETED)
			i = content.insertOrUpdateDatabase();
		return i;
	}
}
