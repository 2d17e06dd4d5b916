/*
 * Single shared access point to the xUtils download database, which holds DownloadInfo rows and
 * GameData rows. getInstance lazily builds one DbUtils, whose init creates the DAO config and
 * opens the DbManager. Every query and save goes through getDbManager, which retries init while
 * the manager is still missing. DbException is caught and printed, so finders return null and
 * savers return without throwing. The static converter registration runs when the class loads,
 * before any manager is opened, so DownloadState columns can be read and written.
 */
package com.rensania.accelerator.util;

import com.rensania.accelerator.bean.DownloadInfo;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.util.download.DownloadState;
import com.rensania.accelerator.util.download.DownloadStateConverter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.DbManager;
import org.xutils.db.converter.ColumnConverterFactory;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DbUtils {
    /**
     * volatile makes the double-checked lock in getInstance hand other threads a fully constructed
     * instance.
     */
    private static volatile DbUtils dbUtils;
    private DbManager dbManager;
    private DbManager.DaoConfig daoConfig;

    static {
        ColumnConverterFactory.registerColumnConverter(DownloadState.class, new DownloadStateConverter());
    }


    private DbUtils() {
        init();
    }

    public static DbUtils getInstance() {
        if (dbUtils == null) {
            synchronized (DbUtils.class) {
                if (dbUtils == null) {
                    dbUtils = new DbUtils();
                }
            }
        }
        return dbUtils;
    }

    /**
     * Each field is built only while still null, so calling init again after a failed open reuses
     * the config and only retries x.getDb.
     */
    private void init() {
        if (daoConfig == null) {
            // The database file lives in the app's external files directory; raising the version
            // number triggers the upgrade listener below.
            daoConfig = new DbManager.DaoConfig()
                    .setDbName("rensania_download1")
                    .setDbDir(x.app().getExternalFilesDir(null))
                    .setDbVersion(7)
                    .setDbOpenListener(new DbManager.DbOpenListener() {
                        // Runs on every open and turns on write-ahead logging, which lets reads
                        // proceed while a write is in progress.
                        @Override
                        public void onDbOpened(DbManager db) {
                            // 开启WAL
                            db.getDatabase().enableWriteAheadLogging();
                        }
                    })
                    .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                        // Any version change drops the whole database and then clears both tables,
                        // so cached downloads and game data are discarded rather than migrated.
                        @Override
                        public void onUpgrade(DbManager db, int oldVersion, int newVersion) throws DbException {
                            db.dropDb();
                            LogUtis.e("onUpgrade","======================");
                            db.delete(DownloadInfo.class);
                            db.delete(GameData.class);
                        }
                    });
        }
        if (dbManager == null) {
            try {
                dbManager = x.getDb(daoConfig);
            } catch (DbException e) {
                // If opening fails, dbManager stays null and the next getDbManager call tries
                // again.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the database could not be opened, either because x.getDb failed or because
     * init threw.
     */
    public DbManager getDbManager() {
        try {
            if (dbManager == null) {
                init();
            }
            return dbManager;
        }  catch (Exception e) {
            LogUtis.e("getDbManager","======================");
            return null;
        }
    }

    /**
     * saveOrUpdate inserts a new row or overwrites the row with the same id.
     */
    public void save(final DownloadInfo data) {
        try {
            getDbManager().saveOrUpdate(data);
        } catch (DbException e) {
            LogUtis.e("getDbManager","save=============2=========");
            e.printStackTrace();
        }
    }

    public List<DownloadInfo> findAll() {
        try {
            return getDbManager().findAll(DownloadInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    private DownloadInfo findFirst() {
        try {
            return getDbManager().findFirst(DownloadInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches on the gameid column and returns the first hit, or null when nothing matches or the
     * query fails.
     */
    public DownloadInfo findById(long id) {
        try {
            return getDbManager().selector(DownloadInfo.class).where("gameid", "=", id).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes the row at once, then again 500 ms later on a one-shot Timer thread. Only after that
     * second delete does it tell the UI the download count changed, and cancelling the timer ends
     * its background thread.
     */
    public void delete(final DownloadInfo data) {

        try {
            deleteById(data.getGameId());
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 延迟再删除一次
                    deleteById(data.getGameId());
                    MsgUtis.sendMsg2UI(x.app(),Constants.MSG_DOWNLOAD_COUNT_CHANGE,"");
                    timer.cancel();
                }
            }, 500);
        } catch (Exception e) {
            LogUtis.e("delete","==============");
            e.printStackTrace();
        }
    }


    /**
     * Deletes by primary key; any exception is printed and swallowed, including one from a manager
     * that could not be opened.
     */
    public void deleteById(long id) {
        try {
            getDbManager().deleteById(DownloadInfo.class, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取游戏数据
    public List<GameData> findAllGame() {
        try {
            return getDbManager().findAll(GameData.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public GameData findGameById(long gameId) {
        try {
            return getDbManager().selector(GameData.class).where("gameid", "=", gameId).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveGame(GameData gameData) {
        try {

            // The stored copy is looked up first, so fields the incoming data leaves at zero keep
            // their saved values.
            GameData oldGame = findGameById(gameData.getGameid());
            if (oldGame != null) {
                // 更新游戏数据的时候，不能把最近使用的加速地址覆盖掉
                if (gameData.getLastAccId() == 0) {
                    gameData.setLastAccServer(oldGame.getLastAccServer());
                    gameData.setLastAccId(oldGame.getLastAccId());
                }
                if (gameData.getLastUseTime() == 0) {
                    gameData.setLastUseTime(oldGame.getLastUseTime());
                }
            }
            gameData.saveData();
            getDbManager().saveOrUpdate(gameData);
            LogUtis.e("saveGame","" + findAllGame().size() + "======");

            LogUtis.e("saveGame","" + findAllGame().size() + "======");
        } catch (DbException e) {
            LogUtis.e("saveGame","" + e.getMessage() + "======");
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input does nothing; each game is saved with its own lookup and write, not in
     * one batch.
     */
    public void saveGame(List<GameData> games) {
        if (games == null || games.size() == 0) {
            return;
        }
        for (GameData g : games) {
            saveGame(g);
        }
    }

}
