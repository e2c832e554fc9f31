/*
 * Wraps one writable SQLite database opened through DBHelper and offers insert, update, delete and
 * query calls for drafts (draft_detail), their picture paths (pic_adr) and search history
 * (search). The database is opened in the constructor and shared by every method until closeDB
 * closes it. Most queries walk a Cursor row by row into entities or strings and close it before
 * returning. queryCardCursor instead hands its open Cursor to the caller.
 */
package com.rendavan.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rendavan.entity.DraftEntity;
import com.rendavan.entity.DraftPicEntity;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    private DBHelper helper;
    private SQLiteDatabase db;

    public DBManager(Context context) {
        helper = new DBHelper(context);
        // getWritableDatabase may create or upgrade the file here through DBHelper's onCreate or
        // onUpgrade.
        db = helper.getWritableDatabase();
    }

    // 批量插入数据
    public void add(List<ContentValues> cvs, String table) {
        // All inserts share one transaction, and setTransactionSuccessful is reached only if no
        // insert throws. endTransaction in finally then commits, or rolls back the whole batch; an
        // empty list commits nothing.
        db.beginTransaction();
        try {
            for (ContentValues cv : cvs) {
                db.insert(table, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the first entry's content is checked against history, and if any row already holds it,
     * nothing in the list is inserted. An empty list throws from get(0).
     */
    public void addSearch(List<ContentValues> cvs) {
        List<String> querySearch = querySearchText(cvs.get(0).getAsString("content"));
        if (querySearch.size() <= 0) {
            db.beginTransaction();
            try {
                for (ContentValues cv : cvs) {
                    db.insert("search", null, cv);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    // 更新帖子信息
    public void updateDrafts(ContentValues cv, String id) {
        db.update("draft_detail", cv, "_id = ?", new String[]{id});
    }

    // 删除某一帖子的图片
    public void deleteDraftPics(String id) {
        // Matches the picture row's own _id, not draft_id, so one call removes at most one picture
        // row.
        db.delete("pic_adr", "_id = ?", new String[]{id});
    }

    // 删除帖子信息
    public void deleteDrafts(List<DraftEntity> drafts) {
        // Deletes one draft_detail row per entity, by getId(); the del_draft_pic_id trigger then
        // clears that draft's pic_adr rows.
        for (int i = 0; i < drafts.size(); i++) {
            db.delete("draft_detail", "_id = ? ", new String[]{"" + drafts.get(i).getId()});
        }
    }

    // 查询帖子信息
    public List<DraftEntity> queryCard(int userId) {
        ArrayList<DraftEntity> drafts = new ArrayList<DraftEntity>();
        Cursor c = queryCardCursor(userId);
        while (c.moveToNext()) {
            DraftEntity draft = new DraftEntity();
            draft.setId(c.getInt(c.getColumnIndex("_id")));
            draft.setContent(c.getString(c.getColumnIndex("content")));
            draft.setTitle(c.getString(c.getColumnIndex("title")));
            draft.setThemeId(c.getInt(c.getColumnIndex("theme_id")));
            draft.setThemeName(c.getString(c.getColumnIndex("theme_name")));
            draft.setTime(c.getString(c.getColumnIndex("time")));
            draft.setReplyName(c.getString(c.getColumnIndex("reply_name")));
            draft.setCardName(c.getString(c.getColumnIndex("topic_name")));
            draft.setType(c.getInt(c.getColumnIndex("type")));
            draft.setReplyUserId(c.getInt(c.getColumnIndex("reply_id")));
            draft.setCardId(c.getInt(c.getColumnIndex("topic_id")));
            draft.setReplyCommentId(c.getInt(c.getColumnIndex("reply_comment_id")));
            draft.setVoteId(c.getInt(c.getColumnIndex("vote_id")));
            drafts.add(draft);
        }
        c.close();
        return drafts;
    }



    /**
     * Returns a new DraftEntity even when no row matches, with its fields left unset. If several
     * rows share sysTime, each overwrites the last, so the final row read wins. Only id, content,
     * title, theme and time are filled.
     */
    public DraftEntity queryCardId(String sysTime) {
        DraftEntity draft = new DraftEntity();
        Cursor c = db.rawQuery("SELECT * FROM draft_detail where sys_time = ?", new String[]{String.valueOf(sysTime)});
        while (c.moveToNext()) {
            draft.setId(c.getInt(c.getColumnIndex("_id")));
            draft.setContent(c.getString(c.getColumnIndex("content")));
            draft.setTitle(c.getString(c.getColumnIndex("title")));
            draft.setThemeId(c.getInt(c.getColumnIndex("theme_id")));
            draft.setThemeName(c.getString(c.getColumnIndex("theme_name")));
            draft.setTime(c.getString(c.getColumnIndex("time")));
        }
        c.close();
        return draft;
    }

    // 查询搜索历史
    public List<String> querySearch() {
        ArrayList<String> searchs = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT * FROM search", null);
        while (c.moveToNext()) {
            String search = c.getString(c.getColumnIndex("content"));
            searchs.add(search);
        }
        c.close();
        return searchs;
    }

    // 查询草稿的图片地址
    public List<DraftPicEntity> queryPicAdr(int draftId) {
        ArrayList<DraftPicEntity> draftPics = new ArrayList<DraftPicEntity>();
        Cursor c = db.rawQuery("SELECT * FROM pic_adr WHERE draft_id = " + draftId, null);
        while (c.moveToNext()) {
            DraftPicEntity draftPic = new DraftPicEntity();
            String picAdr = c.getString(c.getColumnIndex("pic_adr"));
            int picId = c.getInt(c.getColumnIndex("_id"));
            draftPic.setAdr(picAdr);
            draftPic.setId(picId);
            draftPic.setAdrIndex(c.getString(c.getColumnIndex("pic_index")));
            draftPics.add(draftPic);
        }
        c.close();
        return draftPics;
    }

    // 删除历史搜索
    public void deleteSearch(String content) {
        // Null clears the whole history; otherwise every row whose content equals the argument is
        // removed.
        if (content == null) {
            db.delete("search", null, null);
        } else {
            db.delete("search", "content = ?", new String[]{content});
        }
    }

    /**
     * Exact-match lookup used by addSearch, which treats an empty result as "not stored yet".
     */
    public List<String> querySearchText(String content) {
        List<String> searchs = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT * FROM search where content = ?", new String[]{String.valueOf(content)});
        while (c.moveToNext()) {
            String search = c.getString(c.getColumnIndex("content"));
            searchs.add(search);
        }
        c.close();
        return searchs;
    }

    /**
     * Returns an open Cursor over one user's drafts, sorted by the time column descending; the
     * caller must close it, as queryCard does.
     */
    public Cursor queryCardCursor(int userId) {
        String sql = "SELECT * FROM draft_detail where user_id = " + userId + " ORDER BY time DESC";
        return db.rawQuery(sql, null);
    }

    /**
     * Closes the database shared by all methods, so no other method of this manager should run
     * afterwards.
     */
    public void closeDB() {
        db.close();
    }

}
