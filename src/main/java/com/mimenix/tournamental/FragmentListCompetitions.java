package com.mimenix.tournamental;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimenix.tournamental.data.Tournament;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List of competitions in current loaded Tournament
 * actually implemented as recursion of categories --> pools
 */
public class FragmentListCompetitions extends Fragment {
	
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    ExpandableListView mExpListView;
    AdapterListCompetitions mListAdapter;
    List<String> mListDataHeader;
    HashMap<String, Tournament.Pool> mListPoolChild;
	public ApplicationGlobals mGlobals;
	HashMap<String, View> mListViewChild;
	ArrayList<Integer> mGroupsExpanded = new ArrayList<Integer>();
	int mIdPoolTitleCount = 0;
	int mIdPoolTitleToScrollTo = 0;
	boolean mBLockGroups = false;
	/**
	 * Returns a new instance of this fragment for competitions
	 */
	public static FragmentListCompetitions newInstance(int sectionNumber) {
	    FragmentListCompetitions fragment = new FragmentListCompetitions();
	    Bundle args = new Bundle();
	    args.putInt(ARG_SECTION_NUMBER, sectionNumber);
	    fragment.setArguments(args);
	    return fragment;
	}

	 /** Empty constructor required for fragment manager to instantiate the fragment */
    public FragmentListCompetitions() {
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_expandable_list, container, false);
		
		// Stores this instance in the globals so other code can reach the list.
		mGlobals = (ApplicationGlobals) getActivity().getApplicationContext();
		mGlobals.mFragmentListCompetitions = this;
		createExpandableListView(rootView);

		// An index of -1 means no tournament is selected, so categories are not shown and headers
		// are not highlighted.
		if (mGlobals.getCurrentTournamentIndex() != -1) {
			showAllCategories(rootView);
			highlightUpdatedPools();
		}
		return rootView;
	}
    @Override
    public void onResume() {
    	super.onResume();
    	// The groups are re-expanded before highlighting, because highlightUpdatedPools reads
    	// whatever header views exist at that moment.
    	collapseAndExpandGroups();
    	highlightUpdatedPools();
    	mGlobals.clearNotifications();
    }
    void redrawList() {
    	collapseAndExpandGroups();
    	highlightUpdatedPools();
    }
    
	/** Collapses all expanded groups, and expands them again. */
	void collapseAndExpandGroups() {
		// A copy: collapsing and expanding a group takes it out of mGroupsExpanded and puts it back
		ArrayList<Integer> groupsExpanded = new ArrayList<Integer>(mGroupsExpanded);
		// make sure only do this on one thread at a time...
		if (mBLockGroups) {
			// Waits at most 20 × 100 ms = 2 s for the flag to clear. If it is still set after
			// that, the re-expand is skipped.
			for (int i = 0; i < 20 && mBLockGroups; i++)
				try {
					this.wait(100);
				} catch (InterruptedException e) {	}
		}
		if (!mBLockGroups) {
			mBLockGroups = true;
	    	for (Integer groupExpanded : groupsExpanded) {
				mExpListView.collapseGroup(groupExpanded);
				mExpListView.expandGroup(groupExpanded);
			}
	    	mBLockGroups = false;
		}
    }
	void createExpandableListView(View rootView) {
	    mExpListView = (ExpandableListView) rootView.findViewById(R.id.spinner_categories);
	    mListDataHeader = new ArrayList<String>();
	    mListViewChild = new HashMap<String, View>();
	    mListPoolChild = new HashMap<String, Tournament.Pool>();	    
		if ((mGlobals.getCurrentTournament() != null) && (mGlobals.getCurrentTournament().categories != null)) {
			for (Tournament.Category category: mGlobals.getCurrentTournament().categories) {
				if (category.pools != null) {
					for (Tournament.Pool pool : category.pools) {
						// The header text is "<category>, Pool <idPool>", and
						// highlightUpdatedPools parses the pool id back out of it. If two pools
						// produce the same title, two headers are added but the map keeps only the
						// later pool.
						String strTitleHeader = category.strNameCategory + ", Pool " + pool.idPool;
						mListDataHeader.add(strTitleHeader);
						mListPoolChild.put(strTitleHeader, pool);
					}
				}
			}
	    }
	    mListAdapter = new AdapterListCompetitions(getActivity(), mListDataHeader, mListViewChild, mListPoolChild, getActivity(), this);
	 
	    // setting list adapter
	    mExpListView.setAdapter(mListAdapter);
	    
	 // Listview Group click listener
	    mExpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
	        @Override
	        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
	            // Returning false leaves expanding and collapsing to the list's default handling.
	            return false;
	        }
	    });

	    // Listview Group expanded listener
	    mExpListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
	        @Override
	        public void onGroupExpand(int groupPosition) {
	        	// Records the position so collapseAndExpandGroups can open this group again.
	        	mGroupsExpanded.add(groupPosition);
	        	// getChildAt counts the rows shown, and returns null when the group's row is not
	        	// shown, hence the check.
	        	View v = mExpListView.getChildAt(mExpListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)) - mExpListView.getFirstVisiblePosition());
	        	if (v != null) {
	        		ImageView imageView = (ImageView) v.findViewById(R.id.image_list_group_competition_collapse);
	        		if (imageView != null)
	        			imageView.setVisibility(View.VISIBLE);
	        	}
	        }
	    });

	    // Listview Group collapsed listener
	    mExpListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
	        @Override
	        public void onGroupCollapse(int groupPosition) {
	        	View v = mExpListView.getChildAt(mExpListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)) - mExpListView.getFirstVisiblePosition());
	        	if (v != null) {
	        		ImageView imageView = (ImageView) v.findViewById(R.id.image_list_group_competition_collapse);
	        		if (imageView != null)
	        			imageView.setVisibility(View.INVISIBLE);
	        	}
	        	for (int i = 0; i < mGroupsExpanded.size(); i++) {
	        		// Integer == int unboxes, so this compares values rather than references.
	        		if (mGroupsExpanded.get(i) == groupPosition)
	        			mGroupsExpanded.remove(i);
	        	}
	        }
	    });

	    // Listview on child click listener
	    mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	        @Override
	        public boolean onChildClick( ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
	            return false;
	        }
	    });
	}

	public void showAllCategories(View rootView) {
		// Show each category, or a note when there are none
		if ((mGlobals.getCurrentTournament() == null) || (mGlobals.getCurrentTournament().categories == null)) {
			// Without category data the list is hidden, and a placeholder text view with fixed id
			// 999 is added to layout_competition instead.
			mExpListView.setVisibility(View.INVISIBLE);
			TextView textViewCategory = new TextView(getActivity());
			textViewCategory.setText("NO CATEGORIES INFO");
			textViewCategory.setId(999);
			textViewCategory.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			ViewGroup layoutCompetition = (ViewGroup) rootView.findViewById(R.id.layout_competition);
			layoutCompetition.addView(textViewCategory);

		}
		else {
			for (int iCategory = 0; iCategory < mGlobals.getCurrentTournament().categories.size(); iCategory++) {
				Tournament.Category category = mGlobals.getCurrentTournament().categories.get(iCategory);
				showCategory(category.strNameCategory, iCategory, category);
			}
		}
	}

	void showCategory(String strHeader, int indexCategory, Tournament.Category category) {
		// Show all pools of the category
		showAllPoolsInCategory(strHeader, category);
	}

	void showAllPoolsInCategory(String strHeader, Tournament.Category category) {
		if ((category != null) && (category.pools != null)) {
			for (int iPool = 0; iPool < category.pools.size(); iPool++) {
			}
		}
	}
    /**
     * Show an update marker on each visible pool header whose pool has updated results
     * (fetched from Tournament own variables).
     * 
     * Be careful - it's an expandableListView not a Listview, so descend further into the Child Group View
     */
    void highlightUpdatedPools () {
    	// Loop through all children in Expandable List
    	for (int iPos = 0; iPos < mExpListView.getChildCount(); iPos++) {
    		View v = mExpListView.getChildAt(iPos);
    		if (v != null) {
    			ImageView imageView = (ImageView) v.findViewById(R.id.image_list_group_competition_updates);
    			TextView tv = (TextView) v.findViewById(R.id.lblListHeader);
    			if ((imageView != null) && (tv != null)) {
    				String strLabel = tv.getText().toString();
    				// ", Pool " is 7 characters long. For "U12, Pool 3", indexOf gives 3, so the
    				// substring starts at 10 and yields "3". If the marker is missing, indexOf
    				// gives -1 and the start is 6.
    				String strPoolName =  strLabel.substring(strLabel.indexOf(", Pool ") + ", Pool ".length());
    				// The map holds Boolean values, so the null check keeps a missing entry from
    				// being unboxed.
    				if ((mGlobals.getCurrentTournament().mBMapPoolsUpdated.get(strPoolName) != null) && mGlobals.getCurrentTournament().mBMapPoolsUpdated.get(strPoolName)) {
    					imageView.setVisibility(View.VISIBLE);
    					imageView.setImageResource(R.drawable.rugbyexclamation);
    				}
    				else
    					imageView.setVisibility(View.INVISIBLE);
    			}
    		}
    	}



    }
}
