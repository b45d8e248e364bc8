/*
 * Builds combined note views over five media kinds (images, music, documents, videos, voices) by
 * asking each media service for rows and merging them. getTop2Note takes each service's two newest
 * rows, picks the newest overall with getFirst, reads that item's create date by reflection, and
 * passes it to getSecond to pick the newest remaining item; both pickers rank with dateCompare.
 * getNote runs a keyword search in every service and joins the results through getAll. All methods
 * are static and share no state, and failures are printed and turn into shorter or empty lists.
 */
package com.brarero.broodon.talk.service;

import android.database.sqlite.SQLiteDatabase;

import com.brarero.broodon.talk.VO.DocumentVO;
import com.brarero.broodon.talk.VO.ImageVO;
import com.brarero.broodon.talk.VO.MusicVO;
import com.brarero.broodon.talk.VO.VideoVO;
import com.brarero.broodon.talk.VO.VoiceVO;
import com.brarero.util.CommonUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 笔记本操作类
 *
 */
public class NoteService {

   /**
    * Returns zero, one or two items, the newest first; the second is only looked for once a first
    * exists.
    */
   public static List getTop2Note(SQLiteDatabase db) {
      List list = new ArrayList();

      try {
         List imageVOList = ImageService.getTop2ImageList(db);
         List musicVOList = MusicService.getTop2MusicList(db);
         List documentVOList = DocumentService.getTop2DocumentList(db);
         List videoVOList = VideoService.getTop2VideoList(db);
         List voiceVOList = VoiceService.getTop2VoiceList(db);

         Object first = getFirst(imageVOList, musicVOList, documentVOList, videoVOList, voiceVOList);
         if (first != null) {
            list.add(first);
            Class clazz = first.getClass();
            // The five VO types have no shared type here, so the winner's create date is read
            // through reflection; getDeclaredMethod finds only a method declared on the item's own
            // class.
            Method method = clazz.getDeclaredMethod("getCreateDate");
            String createDate = (String) method.invoke(first);

            // getSecond skips every item whose create date text equals the first's, not only the
            // first object, so two items saved with the same timestamp never both appear.
            Object second = getSecond(imageVOList, musicVOList, documentVOList, videoVOList, voiceVOList, createDate);
            if (second != null) {
               list.add(second);
            }
         }
      }
      catch (Exception e) {
         // Any failure, whether from a media service or the reflective call, is only printed; the
         // list keeps what was added before it.
         e.printStackTrace();
      }
      return list;
   }

   /**
    * Searches every media kind for the key and returns the matches grouped by kind in getAll's
    * order, not sorted by date. When CommonUtil.isEmpty reports the key empty, no query runs and
    * an empty list comes back.
    */
   public static List getNote(SQLiteDatabase db, String key) {
      List list = new ArrayList();
      if (!CommonUtil.isEmpty(key)) {
         try {
            List imageVOList = ImageService.getImageList(db, key);
            List musicVOList = MusicService.getMusicList(db, key);
            List documentVOList = DocumentService.getDocumentList(db, key);
            List videoVOList = VideoService.getVideoList(db, key);
            List voiceVOList = VoiceService.getVoiceList(db, key);
            List<Object> listobj = getAll(imageVOList, musicVOList, documentVOList, videoVOList, voiceVOList);
            if (listobj != null) {
               list = listobj;
            }
         }
         catch (Exception e) {
            // If any search throws, the list stays empty even when earlier searches succeeded,
            // because results are merged only after all five finish.
            e.printStackTrace();
         }
      }
      return list;
   }

   /**
    * Returns true when date1 is the same instant as date2 or later. Both strings must match
    * yyyy-MM-dd HH:mm:ss; if either fails to parse, the exception is printed and false is
    * returned. An empty date1 returns false without parsing, which makes the pickers' empty
    * starting date lose to any candidate.
    */
   public static boolean dateCompare(String date1, String date2) {
      boolean b = false;

      if (CommonUtil.isEmpty(date1)) {
         return false;
      }

      try {
         SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         Date dateTime1;
         Date dateTime2;
         dateTime1 = format.parse(date1);
         dateTime2 = format.parse(date2);

         if (dateTime1.after(dateTime2) || dateTime1.equals(dateTime2)) {
            b = true;
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      return b;
   }

   /**
    * Appends the five lists in the order image, music, document, video, voice, keeping each list's
    * own order; nothing is sorted or de-duplicated.
    */
   public static List<Object> getAll(List<ImageVO> imageVOList,
                                     List<MusicVO> musicVOList,
                                     List<DocumentVO> documentVOList,
                                     List<VideoVO> videoVOList,
                                     List<VoiceVO> voiceVOList) {
      List<Object> list = new ArrayList<Object>();

      for (ImageVO imageVO : imageVOList) {
         list.add(imageVO);
      }

      for (MusicVO musicVO : musicVOList) {
         list.add(musicVO);
      }

      for (DocumentVO documentVO : documentVOList) {
         list.add(documentVO);
      }

      for (VideoVO videoVO : videoVOList) {
         list.add(videoVO);
      }

      for (VoiceVO voiceVO : voiceVOList) {
         list.add(voiceVO);
      }

      return list;
   }

   /**
    * Keeps a running newest item: the first item seen wins against the empty starting date, and a
    * later item replaces it only when dateCompare returns false, meaning the candidate is strictly
    * newer or a date cannot be parsed. On equal dates the earlier-scanned item stays; for example
    * an image and a voice with the same create date yield the image, since the voice is not
    * strictly newer. Returns null when every list is empty.
    */
   public static Object getFirst(List<ImageVO> imageVOList,
                                     List<MusicVO> musicVOList,
                                     List<DocumentVO> documentVOList,
                                     List<VideoVO> videoVOList,
                                     List<VoiceVO> voiceVOList) {
      Object first = null;
      String createDate = "";
      for (ImageVO imageVO : imageVOList) {
         if (!dateCompare(createDate, imageVO.getCreateDate())) {
            createDate = imageVO.getCreateDate();
            first = imageVO;
         }
      }

      for (MusicVO musicVO : musicVOList) {
         if (!dateCompare(createDate, musicVO.getCreateDate())) {
            createDate = musicVO.getCreateDate();
            first = musicVO;
         }
      }

      for (DocumentVO documentVO : documentVOList) {
         if (!dateCompare(createDate, documentVO.getCreateDate())) {
            createDate = documentVO.getCreateDate();
            first = documentVO;
         }
      }

      for (VideoVO videoVO : videoVOList) {
         if (!dateCompare(createDate, videoVO.getCreateDate())) {
            createDate = videoVO.getCreateDate();
            first = videoVO;
         }
      }

      for (VoiceVO voiceVO : voiceVOList) {
         if (!dateCompare(createDate, voiceVO.getCreateDate())) {
            createDate = voiceVO.getCreateDate();
            first = voiceVO;
         }
      }

      return first;
   }

   /**
    * Same running-newest scan as getFirst, limited to items whose create date text differs exactly
    * from firstCreateDate. Returns null when no item qualifies.
    */
   public static Object getSecond(List<ImageVO> imageVOList,
                                  List<MusicVO> musicVOList,
                                  List<DocumentVO> documentVOList,
                                  List<VideoVO> videoVOList,
                                  List<VoiceVO> voiceVOList, String firstCreateDate) {
      Object second = null;
      String createDate = "";
      for (ImageVO imageVO : imageVOList) {
         if (!imageVO.getCreateDate().equals(firstCreateDate)) {
            if (!dateCompare(createDate, imageVO.getCreateDate())) {
               createDate = imageVO.getCreateDate();
               second = imageVO;
            }
         }
      }

      for (MusicVO musicVO : musicVOList) {
         if (!musicVO.getCreateDate().equals(firstCreateDate)) {
            if (!dateCompare(createDate, musicVO.getCreateDate())) {
               createDate = musicVO.getCreateDate();
               second = musicVO;
            }
         }
      }

      for (DocumentVO documentVO : documentVOList) {
         if (!documentVO.getCreateDate().equals(firstCreateDate)) {
            if (!dateCompare(createDate, documentVO.getCreateDate())) {
               createDate = documentVO.getCreateDate();
               second = documentVO;
            }
         }
      }

      for (VideoVO videoVO : videoVOList) {
         if (!videoVO.getCreateDate().equals(firstCreateDate)) {
            if (!dateCompare(createDate, videoVO.getCreateDate())) {
               createDate = videoVO.getCreateDate();
               second = videoVO;
            }
         }
      }

      for (VoiceVO voiceVO : voiceVOList) {
         if (!voiceVO.getCreateDate().equals(firstCreateDate)) {
            if (!dateCompare(createDate, voiceVO.getCreateDate())) {
               createDate = voiceVO.getCreateDate();
               second = voiceVO;
            }
         }
      }

      return second;
   }

}
