/*
 * Supplies ViewPager pages, one per face. instantiateItem inflates recycler_item_remi_face, starts
 * a Picasso load of the face picture, adds the page to the container and returns the page view as
 * its key.
 */
package com.app.urbanhello.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.urbanhello.R;
import com.app.urbanhello.models.Face;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RemiFaceItemAdapter extends PagerAdapter {


    List<Face> mFaceList;
    LayoutInflater mLayoutInflater;
    Context mContext;


    public RemiFaceItemAdapter(Context context, List<Face> faceList) {
        mContext = context;
        mFaceList = faceList;
        if (mContext != null) {
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        if ( mFaceList != null){
            return mFaceList.size();
        }else {
            return 0;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key, so an identity check is enough; the cast requires the
        // layout root to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Relies on the inflater from the constructor, which is created only when a context was
        // given.
        View itemView = mLayoutInflater.inflate(R.layout.recycler_item_remi_face, container, false);

        ImageView imageView = itemView.findViewById(R.id.iv_item_remi_face);


        if (mFaceList.get(position).getPicture() != null && mContext != null){
            Picasso.with(mContext).load(mFaceList.get(position).getPicture().getUrl()).into(imageView);
        }

        container.addView(itemView);


        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {


        container.removeView((LinearLayout) object);

    }

}
