/*
 * Groups ViewPager pages under tags and shows one tag's pages at a time in a ViewPager with a
 * TabLayout. Each tag, trimmed and upper-cased, maps to a list that mixes fixed PageEntry pages
 * with TabContent providers whose pages are rebuilt from their current entries. showTag clears
 * PageAdapter, refills it from that list, replaces every tab header, and scrolls to the tab last
 * selected under that tag. ModifiedViewPager lets the current page's fragment take touch events
 * away from the pager. AbstractContentProvider keeps its TabHolders matched to the keys that
 * collectKeys returns.
 */
package org.drarivan.app.components.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.model.Identifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.drarivan.app.components.UiHelper;

public class ViewPagerContentManager{
    private PageAdapter adapter;
    private ViewPager viewPager;
    private Handler handler;
    private FragmentActivity fragmentManager;
    private TabLayout mTabLayout;
    private String currentTag;
    /**
     * Keys are trimmed, upper-cased tags; each value is a List holding PageEntry and TabContent
     * objects in the order they were added.
     */
    private HashMap itemsByTag = new HashMap();
    /**
     * Maps a normalized tag to the tab index that was selected when the view last switched away
     * from that tag.
     */
    private HashMap tabPositions = new HashMap();


    /**
     * fragments, titles and tabPositionList are parallel lists: index i in all three describes
     * page i. instantiatedItems caches the live fragment for each position.
     */
    public static class PageAdapter extends FragmentPagerAdapter {

        private final HashMap instantiatedItems = new HashMap();

        private final List fragments = new ArrayList();
        private final List titles = new ArrayList();
        private final List tabPositionList = new ArrayList();

        /**
         * Reads the cache that instantiateItem fills and destroyItem empties, so a position whose
         * fragment is not currently instantiated gives null.
         */
        public Fragment getFragment(int position){
            return (Fragment) instantiatedItems.get(position);
        }

        public Collection getInstantiatedFragments(){
            return instantiatedItems.values();
        }

        public void destroyItem(ViewGroup viewGroup, int i, Object object){
            super.destroyItem(viewGroup, i, object);
            instantiatedItems.remove(Integer.valueOf(i));
        }

        public int getCount(){
            return fragments.size();
        }

        /**
         * -2 is PagerAdapter.POSITION_NONE. After notifyDataSetChanged, a fragment no longer in
         * the list is dropped, and a fragment still listed reports its new index.
         */
        public int getItemPosition(Object obj){
            int i = fragments.indexOf(obj);
            return i >= 0 ? i : -2;
        }

        public CharSequence getPageTitle(int i){
            return (CharSequence)titles.get(i);
        }

        public Object instantiateItem(ViewGroup viewGroup, int i){
            Fragment fragment = (Fragment)super.instantiateItem(viewGroup, i);
            instantiatedItems.put(Integer.valueOf(i), fragment);
            return fragment;
        }

        public Fragment getItem(int i){
            return (Fragment)fragments.get(i);
        }

        /**
         * FragmentPagerAdapter uses the item id to find an existing fragment in the
         * FragmentManager. Deriving it from the fragment's hashCode rather than the position means
         * that after the lists are rebuilt, a different fragment at the same position is not
         * matched to the old one.
         */
        public long getItemId(int i){
            return (long)((Fragment)fragments.get(i)).hashCode();
        }

        public PageAdapter(FragmentManager fragmentmanager){
            super(fragmentmanager);
        }

        public void addFragment(Fragment f, String title, int tabPosition){
            fragments.add(f);
            titles.add(title);
            tabPositionList.add(tabPosition);
        }
        /**
         * instantiatedItems is left untouched here; its entries go away only as the pager calls
         * destroyItem.
         */
        public void clearFragments(){
            fragments.clear();
            tabPositionList.clear();
            titles.clear();
        }
        public int getTabPosition(int index){
            return ((Integer) tabPositionList.get(index)).intValue();
        }

    }
    /**
     * A fragment returning true takes the current event away from the pager, for example so that
     * its own horizontal gestures are not read as page swipes.
     */
    public interface TouchInterceptor
    {
        public abstract boolean onTouchIntercept(MotionEvent motionevent);
    }
    public static class ModifiedViewPager extends ViewPager{

        /**
         * Returns null when the current fragment is not cached or does not implement
         * TouchInterceptor. The cast requires the pager's adapter to be a PageAdapter.
         */
        public TouchInterceptor getSelectedChartContainerFragment(){
            Fragment f = ((PageAdapter)getAdapter()).getFragment(getCurrentItem());
            if(f instanceof TouchInterceptor){
                return (TouchInterceptor)f;
            } else {
                return null;
            }
        }

        /**
         * Any exception, including a failed adapter cast, is printed and counts as not
         * intercepted, so the pager handles the touch as usual.
         */
        public boolean isTouchIntercepted(MotionEvent ev){
            try{
                TouchInterceptor tb = getSelectedChartContainerFragment();
                if (tb != null) {
                    return tb.onTouchIntercept(ev);
                } else {
                    return false;
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return false;
        }

        public boolean onInterceptTouchEvent(MotionEvent ev){
            try{
                // Because of the short circuit, super is not called while the fragment intercepts.
                // The pager then neither intercepts nor consumes the event, and the event stays
                // with the child views.
                return !isTouchIntercepted(ev) && super.onInterceptTouchEvent(ev);
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return false;
        }


        public boolean onTouchEvent(MotionEvent ev){
            try{
                return !isTouchIntercepted(ev) && super.onTouchEvent(ev);
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return false;

        }

        public ModifiedViewPager(Context context, AttributeSet attrs){
            super(context, attrs);
        }

        public ModifiedViewPager(Context context){
            super(context);
        }


    }
    public interface TabHolder
    {
        Identifier getTabInfo();
        void reload();
        Fragment getFragment();
    }
    /**
     * Despite its name, tag carries the page title, and position carries the tab position later
     * passed to the adapter. Ordering compares tag strings, so a null tag throws during sorting.
     */
    public static class PageEntry implements Comparable{
        public int position;
        public Fragment fragment;
        public String tag;
        public int compareTag(PageEntry pe){
            return tag.compareTo(pe.tag);
        }



        public int compareTo(Object obj){
            return compareTag((PageEntry)obj);
        }

        public PageEntry(Fragment f, String t, int i){
            fragment = f;
            tag = t;
            position = i;
        }

    }
    public interface TabContent
    {

        static interface OnContentChangedListener
        {

            public abstract void onContentChanged();
        }


        void setListener(OnContentChangedListener onContentChangedListener);

        void update(FragmentActivity fragmentActivity, boolean flag);
        void reloadAll();
        Collection getEntries();

    }
    public interface UserVisibilityListener
    {
        void setUserVisible(boolean flag);
    }

    /**
     * tabs maps each Identifier to its TabHolder in insertion order; getEntries sorts the result
     * anyway.
     */
    public static abstract class AbstractContentProvider implements TabContent{

        protected OnContentChangedListener listener;
        protected LinkedHashMap tabs;

        protected abstract Collection collectKeys(FragmentActivity fa);
        protected abstract TabHolder createTab(FragmentActivity fa, Identifier key);

        /**
         * Keys are matched with containsKey and List.contains, so by equals. Example: tabs holding
         * A and B, with collectKeys returning B and C, creates only C, removes A, and keeps B's
         * existing holder. The existing keys are copied first because removing from tabs while
         * iterating its keySet would throw ConcurrentModificationException. An exception stops the
         * remaining work, skips the listener, and keeps any holders already added.
         */
        public synchronized void update(FragmentActivity fa, boolean fireEvent){
            try {
                List l = new ArrayList(collectKeys(fa));
                List l2 = new ArrayList(tabs.keySet());
                for(Iterator i$ = l.iterator(); i$.hasNext();) {
                    Identifier key = (Identifier)i$.next();
                    if(!tabs.containsKey(key))
                        tabs.put(key, createTab(fa, key));
                }
                for(Iterator i$1 = l2.iterator(); i$1.hasNext();) //remove deleted
                {
                    Identifier key = (Identifier)i$1.next();
                    if(!l.contains(key))
                        tabs.remove(key);
                }
                if(listener != null && fireEvent)
                    listener.onContentChanged();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return;
        }

        /**
         * Every entry gets tab position 0 and uses the holder's id as its title. Sorting by that
         * title puts the pages in id order, whatever order tabs holds them in.
         */
        public Collection getEntries(){
            ArrayList result = new ArrayList();
            for(Iterator i$ = tabs.values().iterator(); i$.hasNext();){
                TabHolder lp = (TabHolder)i$.next();
                PageEntry pe = new PageEntry(lp.getFragment(), lp.getTabInfo().getId(), 0);
                result.add(pe);
            }
            Collections.sort(result);
            return result;
        }
        public void setListener(OnContentChangedListener l){
            listener = l;
        }
        public  AbstractContentProvider(){
            listener = null;
            tabs = new LinkedHashMap();
        }
        /**
         * Each reload failure is caught separately, so one failing holder does not stop the others
         * from reloading.
         */
        public synchronized void reloadAll(){
            for(Iterator i$ = tabs.values().iterator(); i$.hasNext();){
                TabHolder h = (TabHolder)i$.next();
                try {
                    h.reload();
                } catch (Exception ex) {
                    ex.printStackTrace();
                };
            }
        }

    }

    /**
     * A missing tag gets an empty list that is stored, so showing an unknown tag produces zero
     * pages. A null tag throws at trim.
     */
    private List getTagList(String tag){
        String tagName = tag.trim().toUpperCase();
        List result = (List)itemsByTag.get(tagName);
        if(result == null){
            result = new ArrayList();
            itemsByTag.put(tagName, result);
        }
        return result;
    }

    /**
     * index must lie between 0 and the list's current size, or List.add throws.
     */
    public void insertItem(int index, String tag, Fragment fragment, String title, int tabPosition){
        List list = getTagList(tag);
        list.add(index, new PageEntry(fragment, title, tabPosition));
    }
    public void addItem(String tag, Fragment fragment, String title, int tabPosition){
        List list = getTagList(tag);
        list.add(new PageEntry(fragment, title, tabPosition));
    }

    /**
     * The listener rebuilds only while this key is the current tag, comparing the trimmed key
     * without regard to case. It passes false twice, so providers are neither updated nor reloaded
     * again. The pages are simply rebuilt from their present entries.
     */
    public void addContent(final String key, final TabContent content){
        List list = getTagList(key);
        list.add(content);
        content.setListener(new TabContent.OnContentChangedListener(){

            public void onContentChanged(){
                if(key.trim().equalsIgnoreCase(currentTag))
                    showTag(key, false, false);
            }

        });
    }


    /**
     * Providers are always updated; the argument only decides whether they also reload. currentTag
     * must already be set by an earlier show, or showTag throws on null.
     */
    public void refresh(boolean update){
        showTag(currentTag, true, update);
    }

    public PageAdapter getAdapter2(){
        return adapter;
    }

    public void show(String tag){
        showTag(tag, true, false);
    }

    /**
     * The adapter is attached straight away and has no pages until the first show.
     */
    public ViewPagerContentManager(FragmentActivity fa, ViewPager vp, TabLayout tabLayout){
        adapter = new PageAdapter(fa.getSupportFragmentManager());
        handler = new Handler();
        viewPager = vp;
        vp.setAdapter(adapter);
        mTabLayout = tabLayout;
        fragmentManager = fa;
    }

    /**
     * The scroll runs 100 ms later through the handler, using the tabs as they are at that moment.
     * Each showTag call posts its own runnable, so quick successive calls each scroll in turn.
     */
    private void scrollToTab(final int index){
        handler.postDelayed(new Runnable(){
            public void run(){
                mTabLayout.setScrollPosition(index, 0.0f, true);
                viewPager.setCurrentItem(index);
            }
        }, 100L);
    }

    /**
     * Example: with tab 2 selected under "A", show("b") records A→2. A later show("a") scrolls
     * back to tab 2, while a tag shown for the first time starts at tab 0.
     */
    private void showTag(String tag, boolean update, boolean reload){
        // The old tag's selection must be read here, before the adapter is cleared and the tabs
        // are rebuilt.
        if(currentTag != null)
            tabPositions.put(currentTag, mTabLayout.getSelectedTabPosition());
        currentTag = tag.trim().toUpperCase();
        // Fixed pages that are TabHolders are reloaded on every show, and reload errors are only
        // printed.
        adapter.clearFragments();
        for(Iterator iterator = getTagList(tag).iterator(); iterator.hasNext();){
            Object o = iterator.next();
            if(o instanceof PageEntry){
                PageEntry pe = (PageEntry)o;
                adapter.addFragment(pe.fragment, pe.tag, pe.position);
                if(pe.fragment instanceof TabHolder)
                    try{
                        ((TabHolder) pe.fragment).reload();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
            }
            // update is called with fireEvent false, so the provider's own listener does not call
            // showTag again while this one runs.
            if(o instanceof TabContent){
                TabContent lp = (TabContent)o;
                if(update)
                    lp.update(fragmentManager, false);
                if(reload)
                    lp.reloadAll();
                PageEntry pe;
                // The loop adds each entry to the adapter in its update step, right after the
                // entry is read.
                for(Iterator iterator1 = lp.getEntries().iterator(); iterator1.hasNext(); adapter.addFragment(pe.fragment, pe.tag, pe.position))
                    pe = (PageEntry)iterator1.next();

            }
        }
        adapter.notifyDataSetChanged();
        // The loop runs over the TabLayout's tab count and reads the page title and tab position
        // at the same index. It therefore relies on there being one tab for each adapter page; a
        // tab without a matching page makes getPageTitle throw.
        for(int i = 0; i < mTabLayout.getTabCount(); i++){
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if(tab != null){
                CharSequence ch = adapter.getPageTitle(i);
                String s = null;
                if (ch != null) {
                    s = ch.toString();
                }
                tab.setCustomView(UiHelper.createTabHeader(mTabLayout.getContext(), s, adapter.getTabPosition(i)));
            }
        }
        Integer position = (Integer)tabPositions.get(currentTag);
        scrollToTab(position != null ? position.intValue() : 0);
    }

}
