/*
 * Pushes the current user's locally changed articles and individual cards through the remote
 * managers, then pulls remote data, then calls postSync. sync loads every record whose
 * recordStatus is not IN_CLOUD and starts six create, update and delete tasks in parallel; they
 * share one AtomicInteger. When a CUD task's counterChanged sees zero, it starts three retrieve
 * tasks that share a second counter, and the retrieve task that sees zero calls postSync. The
 * cudStartTime and retrievingStartTime instance fields are read by every task for its timing log,
 * so another sync on the same instance overwrites them mid-run. ClearSpamTask is separate and
 * removes orphaned images and cards both locally and remotely.
 */
package com.miradex.mynote.network;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.DatabaseHelper;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply postSync, the only way a caller learns that a sync has finished, because sync
 * returns as soon as its tasks are queued.
 */
public abstract class SyncWorker {
    private static final String TAG = "SyncWorker";
    Context context;
    private RemoteCardManager cardManager;
    private RemoteArticleManager articleManager;
    DatabaseHelper dbHelper;

    public SyncWorker(Context context){
        this.context = context;
        cardManager = new RemoteCardManager(context);
        articleManager = new RemoteArticleManager(context);
        this.dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
    }
    /**
     * Called once per sync, from the retrieve worker whose counterChanged receives zero, after all
     * three retrieves have finished.
     */
    protected abstract void postSync();


    /**
     * Set in sync after the six arrays are loaded and before any task starts, so logged times
     * cover only the remote work and not the local queries.
     */
    private long cudStartTime;
    /**
     * Set only when the CUD counter reaches zero, just before the retrieve tasks start; retrieve
     * and total logs measure from here.
     */
    private long retrievingStartTime;

    /**
     * Runs a fresh query and builds new Card objects on every call, which is what lets sync hand
     * each task its own copies. Only the current user's INDIVIDUAL cards whose recordStatus
     * differs from IN_CLOUD are selected. Ids for which Card.from returns null are dropped, so the
     * array can be shorter than the query result, and it is empty when nothing matches.
     */
    private Card[] initCardArray(){
        Cursor c = dbHelper.getReadableDatabase().rawQuery("select _id from Card where recordStatus <> ? and creatorId = ? and cardType = ?",
                new String[]{ String.valueOf(ContentContract.RecordStatus.IN_CLOUD), String.valueOf(CurrentUser.getInstance(context).getId()),
                        String.valueOf(ContentContract.CardType.INDIVIDUAL)});
        List<Card> cards = new LinkedList<>();
        while(c.moveToNext()){
            Card card = Card.from(context, c.getLong(0));
            if(card != null) {
                cards.add(card);
            }
        }
        c.close();
        // toArray fills and returns this exactly sized array.
        Card[] arrCard = new Card[cards.size()];
        return cards.toArray(arrCard);
    }

    /**
     * Same pattern as initCardArray, but every card type is irrelevant here: it selects all of the
     * current user's articles whose recordStatus is not IN_CLOUD, as new objects on each call.
     */
    private Article[] initArticleArray(){
        Cursor c = dbHelper.getReadableDatabase().rawQuery("select _id from Article where recordStatus <> ? and creatorId = ?",
                new String[]{ String.valueOf(ContentContract.RecordStatus.IN_CLOUD), String.valueOf(CurrentUser.getInstance(context).getId())});
        List<Article> articles = new LinkedList<>();
        while(c.moveToNext()){
            Article article = Article.from(context, c.getLong(0));
            if(article != null) {
                articles.add(article);
            }
        }
        c.close();
        Article[] arrArticle = new Article[articles.size()];
        return articles.toArray(arrArticle);
    }

    /**
     * Nothing is filtered by operation here: all three article arrays hold identical selections,
     * as do all three card arrays, so each manager call receives every pending record.
     */
    public void sync(){
        // All arrays are filled before any task starts. Create, update and delete tasks each get
        // the same selection, but every task its own objects: a task rereads (persist) the objects
        // it is handed while another task's request may be formatting them. With shared objects,
        // the update task refilled an article's card list while Volley formatted the create
        // request (a ConcurrentModificationException), and the article stayed NEW.
        final Article[] articlesToCreate = initArticleArray();
        final Article[] articlesToUpdate = initArticleArray();
        final Article[] articlesToDelete = initArticleArray();
        final Card[] cardsToCreate = initCardArray();
        final Card[] cardsToUpdate = initCardArray();
        final Card[] cardsToDelete = initCardArray();
        cudStartTime = System.currentTimeMillis();

        // Six, one per task below. Adding or removing a task without changing this value makes the
        // count reach zero too early or never, and retrieval and postSync follow from that.
        AtomicInteger cudCounter = new AtomicInteger(6);

        CUDCounterWorker articleCreate = new CUDCounterWorker(cudCounter) {
            @Override
            protected Void doInBackground(Void... params) {
                articleManager.createSync(articlesToCreate);
                Log.i(TAG, "Article creation consumes time: " + (System.currentTimeMillis() - cudStartTime) + " ms");
                return null;
            }
        };
        CUDCounterWorker articleUpdate = new CUDCounterWorker(cudCounter) {
            @Override
            protected Void doInBackground(Void... params) {
                articleManager.updateSync(articlesToUpdate);
                Log.i(TAG, "Article update consumes time: " + (System.currentTimeMillis() - cudStartTime) + " ms");
                return null;
            }
        };
        CUDCounterWorker articleDelete = new CUDCounterWorker(cudCounter) {
            @Override
            protected Void doInBackground(Void... params) {
                articleManager.deleteSync(articlesToDelete);
                Log.i(TAG, "Article deletion consumes time: " + (System.currentTimeMillis() - cudStartTime) + " ms");
                return null;
            }
        };

        CUDCounterWorker cardCreate = new CUDCounterWorker(cudCounter) {
            @Override
            protected Void doInBackground(Void... params) {
                cardManager.createSync(cardsToCreate);
                Log.i(TAG, "Card creation consumes time: " + (System.currentTimeMillis() - cudStartTime) + " ms");
                return null;
            }
        };
        CUDCounterWorker cardUpdate = new CUDCounterWorker(cudCounter) {
            @Override
            protected Void doInBackground(Void... params) {
                cardManager.updateSync(cardsToUpdate);
                Log.i(TAG, "Card update consumes time: " + (System.currentTimeMillis() - cudStartTime) + " ms");
                return null;
            }
        };
        CUDCounterWorker cardDelete = new CUDCounterWorker(cudCounter) {
            @Override
            protected Void doInBackground(Void... params) {
                cardManager.deleteSync(cardsToDelete);
                Log.i(TAG, "Card deletion consumes time: " + (System.currentTimeMillis() -cudStartTime) + " ms");
                return null;
            }
        };

        // THREAD_POOL_EXECUTOR lets the six tasks run at the same time; plain execute would queue
        // them one after another on AsyncTask's serial executor.
        articleCreate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        articleUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        articleDelete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        cardCreate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        cardUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        cardDelete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    /**
     * Inner, not static, so each task can reach the managers, the timing fields and the enclosing
     * postSync.
     */
    public abstract class CUDCounterWorker extends CounterAsyncTask{

        public CUDCounterWorker(AtomicInteger workCounter){
            super(workCounter);
        }


        /**
         * after all CUD operations are complete, start retrieving.
         */
        @Override
        protected void counterChanged (int tasksLeft){
            // Only a call that reports zero tasks left starts retrieval, so pulls begin after all
            // six pushes rather than alongside them.
            if(tasksLeft ==0){
                retrievingStartTime = System.currentTimeMillis();
                Log.i(TAG, "CUD Operations consume time: " + (retrievingStartTime - cudStartTime) + " ms in total");

                // Three, matching the three retrieve tasks below; it is a new counter, separate
                // from the CUD counter, so neither phase disturbs the other's count.
                AtomicInteger retrieveCounter = new AtomicInteger(3);

                RetrieveCounterWorker articleRetrieve = new RetrieveCounterWorker(retrieveCounter) {
                    @Override
                    protected Void doInBackground(Void... voids) {


                        articleManager.retrieveSync();
                        Log.i(TAG, "Article retrieving consumes time: " + (System.currentTimeMillis() - retrievingStartTime) + " ms");
                        return null;
                    }
                };
                RetrieveCounterWorker cardRetrieve = new RetrieveCounterWorker(retrieveCounter) {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        cardManager.retrieveSync();
                        Log.i(TAG, "Card retrieving consumes time: " + (System.currentTimeMillis() - retrievingStartTime) + " ms");
                        return null;
                    }
                };
                RetrieveCounterWorker pushRetrieve = new RetrieveCounterWorker(retrieveCounter) {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        articleManager.retrievePushArticleSync();
                        Log.i(TAG, "Push article retrieving consumes time: " + (System.currentTimeMillis() - retrievingStartTime) + " ms");
                        return null;
                    }
                };

                // The three retrieves also run in parallel on the shared thread pool.
                articleRetrieve.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                cardRetrieve.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                pushRetrieve.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Closes the sync: when its counter reaches zero it logs the retrieve and overall totals and
     * then hands over to postSync.
     */
    public abstract class RetrieveCounterWorker extends CounterAsyncTask{

        public RetrieveCounterWorker(AtomicInteger retrieveCounter) {
            super(retrieveCounter);
        }

        @Override
        protected void counterChanged(int tasksLeft) {
            if(tasksLeft == 0){
                Log.d(TAG, "Retrieving operations consume time: " + (System.currentTimeMillis() - retrievingStartTime) + " ms in total");
                Log.d(TAG, "Synchronizing consumes time: " + (System.currentTimeMillis() - cudStartTime) + " ms in total");
                postSync();
            }
        }
    }
    /**
     * Not started by sync; a caller must run it. Its own context field shadows the outer
     * SyncWorker.context.
     */
    public class ClearSpamTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        public ClearSpamTask(Context context){
            this.context = context;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // delete the images that are not associated with any card.

            SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            // Images that no CardImage row refers to are collected and then deleted locally with a
            // single process call.
            Cursor c = db.rawQuery("select _id from Image where _id not in (select imageId from CardImage)", null);
            List<Image> imageList = new LinkedList<>();
            while(c.moveToNext()){
                imageList.add(Image.from(context, c.getLong(0)));
            }
            c.close();
            DatabaseUtil.process(imageList, ContentContract.RecordAction.DELETE);
            // delete the cards that are not associated with any article and are not article cover
            c = db.rawQuery("select _id from Card where cardType in (0, 2) and _id not in (select _id from ArticleCard)", null);
            List<Card> cardList = new LinkedList<>();
            while(c.moveToNext()){
                cardList.add(Card.from(context, c.getLong(0)));
            }
            c.close();
            // Type 3 cards are kept while some Article names them as coverCardId; unreferenced
            // ones join the same list as the type 0 and 2 orphans.
            c = db.rawQuery("select _id from Card where cardType = 3 and _id not in (select coverCardId from Article)", null);

            while(c.moveToNext()){
                cardList.add(Card.from(context, c.getLong(0)));
            }

            c.close();
            // The same list is deleted locally first and then passed to the remote delete, so both
            // stores drop the same set of cards.
            DatabaseUtil.process(cardList, ContentContract.RecordAction.DELETE);
            RemoteCardManager manager = new RemoteCardManager(context);
            manager.deleteSync(cardList.toArray(new Card[cardList.size()]));
            return null;
        }
    }
}
