/*
 * Maps rows of the document table in a caller-supplied SQLite database to DocumentVO objects and
 * back, through static insert, update, delete and three read methods. The caller opens and keeps
 * the database handle. Each read method opens its own cursor and closes it in a finally block.
 * Every method catches any exception and prints its stack trace, so a write returns normally on
 * failure and a read returns the rows collected before the failure, or an empty list.
 */
package com.brarero.broodon.talk.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarero.broodon.talk.VO.DocumentVO;

import java.util.ArrayList;
import java.util.List;

/**
 * description : 文档sqlite数据库表操作
 *
 */

public class DocumentService {

    /**
     * 添加文档信息
     * @param db
     * @param docPath
     * @param docDesc
     * @param createDate
     */
    public static void saveDocument(SQLiteDatabase db, String docPath, String docDesc, String createDate){
        try {
            String sql = "INSERT INTO document('doc_desc', 'doc_path', 'create_date') VALUES (?, ?, ?)";
            // The bind array follows the SQL column list (description, path, date), not the
            // method's parameter order (path, description, date), so reordering one without the
            // other stores the path as the description.
            db.execSQL(sql, new Object[]{docDesc, docPath, createDate});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 文档信息更新
     * @param db
     * @param docPath
     * @param docDesc
     * @param createDate
     * @param id
     */
    public static void updateDocument(SQLiteDatabase db, String docPath, String docDesc, String createDate, Integer id){
        try {
            String sql = "update document set doc_desc=?, doc_path=?, create_date=? where doc_id=?";
            // The id is bound last to fill the WHERE placeholder; a null id compares doc_id =
            // NULL, which matches no row, so nothing changes and no error is raised.
            db.execSQL(sql, new Object[]{docDesc, docPath, createDate, id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除文档信息
     * @param db
     * @param id
     */
    public static void deleteDocument(SQLiteDatabase db, int id){
        try {
            String sql = "delete from document where doc_id=?";
            // Deleting an id that has no row affects nothing and raises no error.
            db.execSQL(sql, new Object[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取所有文档信息
     * @param db
     * @return
     */
    public static List<DocumentVO> getDocumentList(SQLiteDatabase db){
        List<DocumentVO> list = new ArrayList<DocumentVO>();
        Cursor cursor = null;
        try {
            // Sorts newest first by create_date. Text values sort character by character, so the
            // order is chronological only when the stored format sorts that way, such as
            // year-first with fixed widths.
            cursor = db.rawQuery("SELECT * FROM document order by create_date desc", null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt((cursor.getColumnIndex("doc_id")));
				String doc_desc = cursor.getString(cursor.getColumnIndex("doc_desc"));
				String doc_path = cursor.getString(cursor.getColumnIndex("doc_path"));
				String create_date = cursor.getString(cursor.getColumnIndex("create_date"));
                DocumentVO documentVO = new DocumentVO(id, doc_desc, doc_path, create_date);
                list.add(documentVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 获取最近的两条文档记录
     * @param db
     * @return
     */
    public static List<DocumentVO> getTop2DocumentList(SQLiteDatabase db) {
        List<DocumentVO> list = new ArrayList<DocumentVO>();
        Cursor cursor = null;
        try {
            // LIMIT 0,2 skips no rows and takes two, so the list holds at most two entries, and
            // fewer when the table has fewer rows.
            cursor = db.rawQuery("SELECT * FROM document order by create_date desc limit 0,2", null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt((cursor.getColumnIndex("doc_id")));
				String doc_desc = cursor.getString(cursor.getColumnIndex("doc_desc"));
				String doc_path = cursor.getString(cursor.getColumnIndex("doc_path"));
				String create_date = cursor.getString(cursor.getColumnIndex("create_date"));
                DocumentVO documentVO = new DocumentVO(id, doc_desc, doc_path, create_date);
                list.add(documentVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 根据描述信息查询文档记录
     * @param db
     * @param desc
     * @return
     */
    public static List<DocumentVO> getDocumentList(SQLiteDatabase db, String desc){
        List<DocumentVO> list = new ArrayList<DocumentVO>();
        Cursor cursor = null;
        try {
            // Wrapping desc in % matches it anywhere in doc_desc, and % or _ inside desc also act
            // as wildcards. An empty desc matches every row whose description is not NULL, and a
            // null desc becomes the literal text "null". With no ORDER BY, SQLite decides the
            // result order.
            cursor = db.rawQuery("SELECT * FROM document where doc_desc like ?", new String[]{"%" + desc + "%"});
            while (cursor.moveToNext()) {
                int id = cursor.getInt((cursor.getColumnIndex("doc_id")));
				String doc_desc = cursor.getString(cursor.getColumnIndex("doc_desc"));
				String doc_path = cursor.getString(cursor.getColumnIndex("doc_path"));
				String create_date = cursor.getString(cursor.getColumnIndex("create_date"));
                DocumentVO documentVO = new DocumentVO(id, doc_desc, doc_path, create_date);
                list.add(documentVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
