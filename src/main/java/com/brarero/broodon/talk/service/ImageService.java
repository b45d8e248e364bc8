/*
 * Reads and writes the image table of a caller-supplied SQLite database as ImageVO objects. It
 * also reads the talk_temp table to compute a next id and to load the rows stored under one id as
 * TalkTempVO objects. The caller opens and keeps the handle, and each read method opens one cursor
 * and closes it in finally. Every exception is caught and printed, so a failed write gives no
 * signal and a read returns the rows gathered before the failure, possibly none.
 */
package com.brarero.broodon.talk.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarero.broodon.talk.VO.ImageVO;
import com.brarero.broodon.talk.VO.TalkTempVO;

import java.util.ArrayList;
import java.util.List;

/**
 * description : 图片sqlite数据表操作
 *
 */

public class ImageService {

    public static void saveImage(SQLiteDatabase db, String imgPath, String imgDesc, String imgDate) {
        try {
            String sql = "INSERT INTO image('image_desc', 'image_path', 'create_date') VALUES (?, ?, ?)";
            // Values are bound in the column-list order (description, path, date), which differs
            // from the parameter order (path, description, date).
            db.execSQL(sql, new Object[]{imgDesc, imgPath, imgDate});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateImage(SQLiteDatabase db, String imgPath, String imgDesc, String imgDate, Integer imageId) {
        try {
            String sql = "update image set image_desc=?, image_path=?, create_date=? where image_id=?";
            // The id fills the WHERE placeholder last; a null imageId matches no row, so the
            // update changes nothing and raises no error.
            db.execSQL(sql, new Object[]{imgDesc, imgPath, imgDate, imageId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteImage(SQLiteDatabase db, int id) {
        try {
            // An id with no matching row deletes nothing and raises no error.
            String sql = "delete from image where image_id=?";
            db.execSQL(sql, new Object[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<ImageVO> getImageList(SQLiteDatabase db) {
        List<ImageVO> list = new ArrayList<ImageVO>();
        Cursor cursor = null;
        try {
            // create_date is sorted descending. For text values this is a character comparison, so
            // newest-first holds only when the stored date format sorts lexically.
            cursor = db.rawQuery("SELECT * FROM image order by create_date desc", null);
            while (cursor.moveToNext()) {
                int imageId = cursor.getInt((cursor.getColumnIndex("image_id")));
                String imageDesc = cursor.getString(cursor.getColumnIndex("image_desc"));
                String imagePath = cursor.getString(cursor.getColumnIndex("image_path"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                ImageVO imageVO = new ImageVO(imageId, imageDesc, imagePath, createDate);
                imageVO.setImageId(imageId);
                imageVO.setImageDesc(imageDesc);
                imageVO.setImagePath(imagePath);
                imageVO.setCreateDate(createDate);
                list.add(imageVO);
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
     * 获取最近的两张图片记录
     * @param db
     * @return
     */
    public static List<ImageVO> getTop2ImageList(SQLiteDatabase db) {
        List<ImageVO> list = new ArrayList<ImageVO>();
        Cursor cursor = null;
        try {
            // Offset 0 and count 2 return at most the two newest images, and fewer if the table
            // holds fewer rows.
            cursor = db.rawQuery("SELECT * FROM image order by create_date desc limit 0, 2", null);
            while (cursor.moveToNext()) {
                int imageId = cursor.getInt((cursor.getColumnIndex("image_id")));
                String imageDesc = cursor.getString(cursor.getColumnIndex("image_desc"));
                String imagePath = cursor.getString(cursor.getColumnIndex("image_path"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                ImageVO imageVO = new ImageVO(imageId, imageDesc, imagePath, createDate);
                imageVO.setImageId(imageId);
                imageVO.setImageDesc(imageDesc);
                imageVO.setImagePath(imagePath);
                imageVO.setCreateDate(createDate);
                list.add(imageVO);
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
     * 根据描述信息查询图片信息
     * @param db
     * @param desc
     * @return
     */
    public static List<ImageVO> getImageList(SQLiteDatabase db, String desc) {
        List<ImageVO> list = new ArrayList<ImageVO>();
        Cursor cursor = null;
        try {
            // Matches desc anywhere in image_desc, and % and _ inside desc act as wildcards. An
            // empty string matches every non-NULL description, and a null desc is concatenated as
            // the text "null". Rows come back in SQLite's own order because there is no ORDER BY.
            cursor = db.rawQuery("SELECT * FROM image where image_desc like ?", new String[]{"%" + desc + "%"});
            while (cursor.moveToNext()) {
                int imageId = cursor.getInt((cursor.getColumnIndex("image_id")));
                String imageDesc = cursor.getString(cursor.getColumnIndex("image_desc"));
                String imagePath = cursor.getString(cursor.getColumnIndex("image_path"));
                String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                ImageVO imageVO = new ImageVO(imageId, imageDesc, imagePath, createDate);
                imageVO.setImageId(imageId);
                imageVO.setImageDesc(imageDesc);
                imageVO.setImagePath(imagePath);
                imageVO.setCreateDate(createDate);
                list.add(imageVO);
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
     * Uses if rather than while, so only the newest row is read; its image_id goes to standard
     * output, and an empty table prints nothing.
     */
    public static void test(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM image order by create_date desc", null);
            if (cursor.moveToNext()) {
                int imageId = cursor.getInt((cursor.getColumnIndex("image_id")));
                System.out.println("image_id=" + imageId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Returns one more than the largest id in talk_temp, for example 8 when the largest is 7. If
     * the query throws, the starting value 1 is returned.
     */
    public static int getLastId(SQLiteDatabase db) {
        int id = 1;
        Cursor cursor = null;
        try {
            // The alias id names the aggregate column so that getColumnIndex("id") can find it. An
            // aggregate query yields one row even on an empty table, so moveToNext succeeds there
            // and the value read is a NULL max, whose int form is left to the cursor.
            cursor = db.rawQuery("SELECT max(id) id FROM talk_temp", null);
            if (cursor.moveToNext()) {
                id = cursor.getInt((cursor.getColumnIndex("id"))) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    public static List<TalkTempVO> getTalkById(SQLiteDatabase db, int id) {
        List<TalkTempVO> talkList = new ArrayList<TalkTempVO>();
        Cursor cursor = null;
        try {
            // The id is passed as text because rawQuery takes only String arguments. Every row
            // stored under this id is returned, so the list may hold several entries, and an
            // unknown id gives an empty list.
            cursor = db.rawQuery("SELECT * FROM talk_temp where id=?", new String[]{id+""});
            while (cursor.moveToNext()) {
                // Sixteen columns are read by name: a path, description and date for each of the
                // image, video, video record, record and music groups, plus send_date.
                String img_path = cursor.getString(cursor.getColumnIndex("img_path"));
                String img_desc = cursor.getString(cursor.getColumnIndex("img_desc"));
                String img_date = cursor.getString(cursor.getColumnIndex("img_date"));
                String video_path = cursor.getString(cursor.getColumnIndex("video_path"));
                String video_desc = cursor.getString(cursor.getColumnIndex("video_desc"));
                String video_date = cursor.getString(cursor.getColumnIndex("video_date"));
                String video_record_path = cursor.getString(cursor.getColumnIndex("video_record_path"));
                String video_record_desc = cursor.getString(cursor.getColumnIndex("video_record_desc"));
                String video_record_date = cursor.getString(cursor.getColumnIndex("video_record_date"));
                String record_path = cursor.getString(cursor.getColumnIndex("record_path"));
                String record_desc = cursor.getString(cursor.getColumnIndex("record_desc"));
                String record_date = cursor.getString(cursor.getColumnIndex("record_date"));
                String music_path = cursor.getString(cursor.getColumnIndex("music_path"));
                String music_desc = cursor.getString(cursor.getColumnIndex("music_desc"));
                String music_date = cursor.getString(cursor.getColumnIndex("music_date"));
                String send_date = cursor.getString(cursor.getColumnIndex("send_date"));
                TalkTempVO talkTempVO = new TalkTempVO();
                // The id comes from the parameter, not from the row; the two are equal because the
                // WHERE clause selects on it.
                talkTempVO.setId(id);
                talkTempVO.setImgPath(img_path);
                talkTempVO.setImgDesc(img_desc);
                talkTempVO.setImgDate(img_date);
                talkTempVO.setVideoPath(video_path);
                talkTempVO.setVideoDesc(video_desc);
                talkTempVO.setVideoDate(video_date);
                talkTempVO.setVideoRecordPath(video_record_path);
                talkTempVO.setVideoRecordDesc(video_record_desc);
                talkTempVO.setVideoRecordDate(video_record_date);
                talkTempVO.setRecordPath(record_path);
                talkTempVO.setRecordDesc(record_desc);
                talkTempVO.setRecordDate(record_date);
                talkTempVO.setMusicPath(music_path);
                talkTempVO.setMusicDesc(music_desc);
                talkTempVO.setMusicDate(music_date);
                talkTempVO.setSendDate(send_date);
                talkList.add(talkTempVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return talkList;
    }
}
