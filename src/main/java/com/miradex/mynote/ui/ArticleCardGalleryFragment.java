/*
 * Gallery of a single article's cards that have an image, shown without text. newInstance stores
 * the article id in the arguments, and initData reads it back to fill the inherited all list with
 * candidates that carry only a card id.
 */
package com.miradex.mynote.ui;

import android.os.Bundle;

import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.Card;

import java.util.ArrayList;

public class ArticleCardGalleryFragment extends CardGalleryFragment{
    public static final String ARG_ARTICLE_ID = "articleId";

    public static ArticleCardGalleryFragment newInstance(long id){
        ArticleCardGalleryFragment f = new ArticleCardGalleryFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ARTICLE_ID, id);
        f.setShowText(false);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void initData(){
        // A missing argument reads as 0, which leaves all empty instead of loading an article.
        long id = getArguments().getLong(ARG_ARTICLE_ID, 0);
        all = new ArrayList<>();
        if(id != 0) {
            Article article = Article.from(getActivity(), id);
            for(Card card:article.getCards()){
                if(card.getImage() != null){
                    GalleryListener.Candidate c = new GalleryListener.Candidate();
                    c.cardId = card.getId();
                    all.add(c);
                }
            }
        }
    }
}
