/*
 * Lets the user build and edit a list of favorite radio streams. onCreateView first reads the
 * bundled catalogue from stations.json into stations, then reads the saved favorites from
 * SharedPreferences into streams, and shows streams through a CustomListAdapter. The select dialog
 * copies ticked catalogue entries into streams, the add dialog appends an entry the user types in,
 * and the context menu renames, deletes or clears entries. Every change runs in the same order:
 * change streams, call saveList to write the whole list back as JSON, then notify the adapter so
 * the ListView redraws. The back button swaps the container back to the main fragment.
 */
package de.fenvenex.webradio.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSettings extends Fragment {
	
	ListView lvStreams;
	CustomListAdapter adapter;
	Button add, back, select;
	EditText edTitle, edUrl;
	/**
	 * The favorites that are shown and saved. The adapter holds this same list object, so it is
	 * only ever changed in place and never reassigned, otherwise the ListView would stop showing
	 * the changes.
	 */
	ArrayList<WebradioItem> streams = new ArrayList<WebradioItem>();
	/**
	 * The catalogue read from the asset. Each item's favorite flag acts only as the checkbox state
	 * while the select dialog is open.
	 */
	ArrayList<WebradioItem> stations = new ArrayList<WebradioItem>();
	/**
	 * Checkbox labels, matched to stations by index. It stays null when the catalogue turns out
	 * empty.
	 */
	CharSequence[] stations_check;

	// ContextMenu variables
	final int 
		CONTEXT_MENU_RENAME_TITLE = 1,
		CONTEXT_MENU_RENAME_URL = 2,
		CONTEXT_MENU_DELETE = 3,
		CONTEXT_MENU_DELETE_ALL = 4;

	/**
	 * Position of the row whose context menu was opened last. onCreateContextMenu sets it, and the
	 * menu actions and their dialog buttons read it, because those callbacks receive no position
	 * of their own.
	 */
	int itemIndex = 0;
	
    public FragmentSettings() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, 
        		container, false);
        
        // Both lists are filled before the adapter is built below, so the first layout already
        // shows the saved favorites and the select dialog has its labels.
        initStations();
        // Load list of musicstreams from SharedPreferences
        loadList();
        
        add = (Button) rootView.findViewById(R.id.btn_add);
        add.setOnClickListener(addClick);
        
        back = (Button) rootView.findViewById(R.id.btn_back);
        back.setOnClickListener(backClick);
        
        select = (Button) rootView.findViewById(R.id.btn_select);
        select.setOnClickListener(selectClick);
        
        // Listview
        lvStreams = (ListView) rootView.findViewById(R.id.myListView);
        // Create the adapter to convert the array to views
        adapter = new CustomListAdapter(getActivity(), 
        		R.layout.list_item, streams);
        // sync the adapter to the listview
        lvStreams.setAdapter(adapter);

        // register the list view for the context menu
        registerForContextMenu(lvStreams);

        return rootView;
    }
    
    /**
     * Shows the catalogue as a checklist. Ticking a box only sets that station's favorite flag;
     * nothing reaches streams until OK is pressed.
     */
    View.OnClickListener selectClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Show select alertdialog
			AlertDialog.Builder alertSelect = new AlertDialog.Builder(
					getActivity());
	        alertSelect.setTitle(getResources().getString(R.string.btn_select));
	        
	        // Passing null for the checked states starts every box unchecked, which matches the
	        // flags because both buttons reset them to false. The which index lines up with
	        // stations because stations_check was built from it in the same order.
	        alertSelect.setMultiChoiceItems(stations_check, null,
	        	    new DialogInterface.OnMultiChoiceClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							stations.get(which).setIsFavorite(isChecked);		
						}
					});

	        // Setting Ok Button
	        alertSelect.setPositiveButton(
	        		getResources().getString(R.string.btn_ok), 
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				// Add selected items to favorite list
	        				for (int i=0; i<stations.size(); i++) {
	        					// The same WebradioItem object goes into streams, so a later
	        					// rename in the list also changes that catalogue entry. Nothing
	        					// checks whether the station is already in streams, so picking the
	        					// same station in two sessions lists it twice.
	        					if (stations.get(i).getIsFavorite()) {
	        						streams.add(stations.get(i));
	        						// Resetting the flag right after the copy keeps the data in
	        						// step with the next dialog, which always opens with every box
	        						// unchecked.
	        						stations.get(i).setIsFavorite(false);
	        					}
	        				}
	        				saveList();
	        				// Notify Datasetchanged
	        				adapter.notifyDataSetChanged();
	        			}
	        		});

	        // Setting Cancel Button
	        alertSelect.setNegativeButton(
	        		getResources().getString(R.string.btn_cancel),
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				// Cancel
	        				for (int i=0; i<stations.size(); i++) {
	        					// Throws away the pending ticks so that a cancelled selection
	        					// leaves no flags for a later OK to pick up.
	        					if (stations.get(i).getIsFavorite())
	        					stations.get(i).setIsFavorite(false);
	        				}
	        			}
	        		}); 
	        
	        alertSelect.show();
		}
	};
    
    /**
     * Shows two text fields and builds a new favorite from them; the entry is kept only if its URL
     * passes the check in the OK handler.
     */
    View.OnClickListener addClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Show custom url alertdialog
			AlertDialog.Builder alertCustom = new AlertDialog.Builder(
					getActivity());
	        alertCustom.setTitle(getResources().getString(R.string.btn_add));
	     
	        final String strName = getResources().getString(R.string.custom_name);
	        final String strUrl = getResources().getString(R.string.custom_url);

	        final EditText inputName, inputUrl;
	      	        
	     // Layout for providing two EditTexts
	        LinearLayout layout = new LinearLayout(getActivity());
	        layout.setOrientation(LinearLayout.VERTICAL);
	        inputName = new EditText(getActivity());
	        inputUrl = new EditText(getActivity());
	        // The fields start out holding the placeholder texts rather than being empty, which is
	        // why the OK handler compares them against strName and strUrl.
	        inputName.setText(strName);
	        inputUrl.setText(strUrl);
	        layout.addView(inputName);
	        layout.addView(inputUrl);
	        alertCustom.setView(layout);

	        // Setting Ok Button
	        alertCustom.setPositiveButton(
	        		getResources().getString(R.string.btn_ok), 
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, 
	        					int whichButton) {
	        				// Add title and url to favorite list
	        				WebradioItem newItem = new WebradioItem();
	        				// A field that is empty or still shows its placeholder is skipped, so
	        				// the new item keeps whatever value WebradioItem starts with for that
	        				// property.
	        				if (inputName.length() > 0 && !inputName.getText()
	        						.toString().equals(strName)) {
	        					newItem.setTitle(inputName
	        							.getText().toString());
	        				}
	        				if (inputUrl.length() > 0 && !inputUrl.getText()
	        						.toString().equals(strUrl)) {
	        					newItem.setUrl(inputUrl.getText().toString());
	        				}
	        				
	        				// check if url is valid
	        				if (newItem.getUrl().toLowerCase().startsWith("http://")) {
	        					// add new item
	        					streams.add(newItem);
	        					// Save list
	        					saveList();
	        					// Notify Datasetchanged
	        					adapter.notifyDataSetChanged();
	        				}
	        				else {
	        					// show toast message
	        					String msg = getResources().getString(
	        							R.string.invalid_url);
	        					Toast.makeText(getActivity(), msg, 
	        							Toast.LENGTH_LONG).show();
	        				}
	        			}
	        		});

	        // Setting Cancel Button
	        alertCustom.setNegativeButton(
	        		getResources().getString(R.string.btn_cancel),
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				// Cancel
	        			}
	        		}); 
	        
	        alertCustom.show();
		}
	};
    
    /**
     * Returns to the main screen by putting the fragment tagged "main_tag" back into
     * R.id.container. When no fragment carries that tag, a new MainActivity.PlaceholderFragment is
     * shown instead.
     */
    View.OnClickListener backClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			Fragment fragback = 
					getFragmentManager().findFragmentByTag("main_tag");
			if (fragback != null) {
				//restart the old fragment 
				getFragmentManager().beginTransaction()
					.replace(R.id.container, fragback).commit();
			}
			else {
				// create new fragment if the old is not available
				Fragment placeholderFragment = 
						new MainActivity.PlaceholderFragment();
				getFragmentManager().beginTransaction()
			    	.replace(R.id.container, placeholderFragment).commit();
			}
		}
	};
	
	/**
	 * Every entry in the asset's "streams" array must hold title, url, quality and location. A
	 * missing key throws JSONException, which ends the loop and keeps the entries read before it.
	 */
	private void initStations() {
		JSONObject obj;
		// get stations from json file in assets
		try {
			obj = new JSONObject(loadJSONfromAssets());
			JSONArray m_jArry = obj.getJSONArray("streams");

			for (int i = 0; i < m_jArry.length(); i++) {
				JSONObject jo_inside = m_jArry.getJSONObject(i);

				// Read values for each webradio
				WebradioItem newItem = new WebradioItem();
				newItem.setTitle(jo_inside.getString("title"));
				newItem.setUrl(jo_inside.getString("url"));
				newItem.setQuality(jo_inside.getString("quality"));
				newItem.setLocation(jo_inside.getString("location"));
				
				// Add detected streams to an arraylist
				stations.add(newItem);
			}

		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Prepare array for checkbox list
        if (stations.size() > 0) {
        	stations_check = new CharSequence[stations.size()];
            for (int i=0; i<stations.size(); i++) {
            	stations_check[i] = stations.get(i).getTitle(); 
            }
        }
	}
	
	/**
	 * Reads all of stations.json into one buffer sized by available() and decodes it as UTF-8. On
	 * an IOException it prints the stack trace and returns null.
	 */
	private String loadJSONfromAssets() {
		String json = null;
		try {
			// get JSONStringObject from assets
			InputStream is = 
					getActivity().getAssets().open("stations.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}
	
	/**
	 * Favorites are stored under the key "streams" in the private "prefName" preferences.
	 */
	private void loadList() {
		// Read SharedPreferences
		SharedPreferences settings = getActivity().
				getSharedPreferences("prefName",Context.MODE_PRIVATE);
		// Retrieving the myArrayList value in String format  from Preference 
		// and saving into arrayList
		String list_array = settings.getString("streams",null);

		// Before anything has been saved the key is missing, getString returns null, and streams
		// stays empty.
		if (list_array != null) {
			// Now Converting String format into JSONArray
			JSONtoArraylist(list_array);
		}
	}
	
	// Convert JSON to array
	private void JSONtoArraylist(String JSONobject) {
		
		JSONObject obj;
		
		try {
			obj = new JSONObject(JSONobject);
			// Expects the format that ArraylisttoJSON writes: an object whose "Streams" array
			// (capital S, unlike the asset's "streams") holds title and url pairs. Quality and
			// location are not stored, so favorites reloaded from here do not have them.
			JSONArray m_jArry = obj.getJSONArray("Streams");

			for (int i = 0; i < m_jArry.length(); i++) {
				JSONObject jo_inside = m_jArry.getJSONObject(i);

				// Read values for each webradio
				WebradioItem newItem = new WebradioItem();
				newItem.setTitle(jo_inside.getString("title"));
				newItem.setUrl(jo_inside.getString("url"));
				// Add detected streams to an arraylist
				streams.add(newItem);
			}

		} 
		catch (JSONException e) {
			// A parse error ends the loop; items appended before it stay in streams.
			e.printStackTrace();
		}
	}
	
	// save streams arrayList to SharedPreferences
	private void saveList() {
		
		String arrayL = ArraylisttoJSON(); 

		if (streams != null) {
	    	SharedPreferences settings =
	    		getActivity().getSharedPreferences("prefName",   
					     Context.MODE_PRIVATE);
	    	// commit() writes synchronously, so the preferences are already updated by the time
	    	// the caller refreshes the adapter.
	    	SharedPreferences.Editor edit = settings.edit();
	    	
	    	// Store internet radio streams into SharePreferences array list
	    	edit.putString("streams", arrayL);
	    	
	    	// Commit changes
	    	edit.commit();
		}
	}
	
	/**
	 * Builds one title/url object per item, in list order, under the key "Streams", which is the
	 * format JSONtoArraylist reads back. It returns null if a put throws JSONException.
	 */
	private String ArraylisttoJSON() {
		JSONObject obj;
		try {
			obj = new JSONObject();
			
			JSONArray Streams = new JSONArray();
			
			for (WebradioItem aStreams : streams) {
				JSONObject elem = new JSONObject();
				elem.put("title", aStreams.getTitle());
				elem.put("url",aStreams.getUrl());
				Streams.put(elem);
			}
			
			obj.put("Streams", Streams);
			return obj.toString();
		} 
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// ContextMenu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {

		// The menu info carries the position of the long-pressed row, which equals its index in
		// streams because the adapter is backed by that list.
		AdapterView.AdapterContextMenuInfo info =
		        (AdapterView.AdapterContextMenuInfo) menuInfo;
		String strName = streams.get(info.position).getTitle();
		itemIndex = info.position;
		// set ListItemTitle to context menu header
		menu.setHeaderTitle(strName);

		// add context menu items
		menu.add(Menu.NONE, CONTEXT_MENU_RENAME_TITLE, 0, 
				getResources().getString(R.string.ctxmenu_rename_title));
		menu.add(Menu.NONE, CONTEXT_MENU_RENAME_URL, 0, 
				getResources().getString(R.string.ctxmenu_rename_url));
		menu.add(Menu.NONE, CONTEXT_MENU_DELETE, 0, 
				getResources().getString(R.string.ctxmenu_delete));
		menu.add(Menu.NONE, CONTEXT_MENU_DELETE_ALL, 0, 
				getResources().getString(R.string.ctxmenu_delete_all));
    }

    /**
     * Each action only opens a dialog. The change to streams, the saveList call and the adapter
     * refresh happen in the OK handler, using itemIndex as it stands when OK is pressed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Stays true for the four menu ids added in onCreateContextMenu; any other id takes the
    	// superclass's result.
    	boolean eventConsumed = true;
        switch (item.getItemId()) {
                
        	case CONTEXT_MENU_RENAME_TITLE:
                
        		AlertDialog.Builder alertTitle = 
        				new AlertDialog.Builder(getActivity());
                alertTitle.setTitle(getResources().getString(
                		R.string.ctxmenu_rename_title));

                // Get name from arraylist
                String strName = streams.get(itemIndex).getTitle();
                // The field starts with the current title, so pressing OK without editing writes
                // back the same value.
                final EditText input = new EditText(getActivity());
                input.setText(strName);
                alertTitle.setView(input);

                // Setting Ok Button
                alertTitle.setPositiveButton(
                		getResources().getString(R.string.btn_ok), 
                		new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, 
                									int whichButton) {
                				// No test for an empty or placeholder value applies here, so the
                				// typed text is stored exactly as entered.
                				streams.get(itemIndex).
                				setTitle(input.getText().toString());
                				saveList();
                				adapter.notifyDataSetChanged();
                			}
                		});

                // Setting Cancel Button
                alertTitle.setNegativeButton(
                		getResources().getString(R.string.btn_cancel),
                		new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, 
                									int whichButton) {
                				// Cancel
                			}
                		}); 

                alertTitle.show();
                break;

            case CONTEXT_MENU_RENAME_URL:

            	AlertDialog.Builder alertUrl = 
            			new AlertDialog.Builder(getActivity());
                alertUrl.setTitle(
                		getResources().getString(R.string.ctxmenu_rename_url));

                // Get url from arraylist
                String strUrl = streams.get(itemIndex).getUrl();
                final EditText inputUrl = new EditText(getActivity());
                inputUrl.setText(strUrl);
                alertUrl.setView(inputUrl);

                // Setting Ok Button
                alertUrl.setPositiveButton(
                		getResources().getString(R.string.btn_ok), 
                		new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, 
                									int whichButton) {
                				streams.get(itemIndex).
                				setUrl(inputUrl.getText().toString());
                				saveList();
                				adapter.notifyDataSetChanged();
                			}
                		});

                // Setting Cancel Button
                alertUrl.setNegativeButton(
                		getResources().getString(R.string.btn_cancel),
                		new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, 
                									int whichButton) {
                				// Cancel
                			}
                		}); 

                alertUrl.show();
                break;

            case CONTEXT_MENU_DELETE:

                AlertDialog.Builder delAlert = 
                		new AlertDialog.Builder(getActivity());
                delAlert.setTitle(getResources().getString(
                		R.string.ctxmenu_delete));

                // Get name from arraylist
                final String strDelName = streams.get(itemIndex).getTitle();
                // The message quotes strDelName; for a stream titled Jazz it ends with "
                // \"Jazz\"?". The same final local is used again by the toast, after the item has
                // already left streams.
                delAlert.setMessage(getResources().getString(
                		R.string.msg_delete) + " \"" + strDelName + "\"?");

                // Setting Ok Button
                delAlert.setPositiveButton(
                		getResources().getString(R.string.btn_ok), 
                		new DialogInterface.OnClickListener() {
                			// itemIndex is an int, so this removes by position. Later entries
                			// shift down by one, and itemIndex points at a different row until the
                			// next context menu sets it again.
                			public void onClick(DialogInterface dialog, 
                									int whichButton) {
                				// remove selected item from stream list
                				streams.remove(itemIndex);
                				// save current stream list to SharedPrefernces
                				saveList();
                				// update listview		
                				adapter.notifyDataSetChanged();
                				// get string - item deleted
                				Toast.makeText(getActivity(), strDelName + " " + 
                								getResources().getString(
                								R.string.msg_del_done),
                								Toast.LENGTH_SHORT).show();
                			}
                		});

                // Setting Cancel Button
                delAlert.setNegativeButton(
                		getResources().getString(R.string.btn_cancel),
                		new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, 
                									int whichButton) {
                				// Cancel
                			}
                		}); 

                delAlert.show();
                break;

            case CONTEXT_MENU_DELETE_ALL:
            	
            	AlertDialog.Builder alertDel = 
            				new AlertDialog.Builder(getActivity());
    	        alertDel.setTitle(getResources().getString(
    	        		R.string.ctxmenu_delete_all));
    	               
    	        // Message Dialog
    	        alertDel.setMessage(getResources().getString(
    	        		R.string.sure));
    	     
    	        // Setting Ok Button
    	        alertDel.setPositiveButton(
    	        		getResources().getString(R.string.btn_ok),
    	        		new DialogInterface.OnClickListener() {
    	        			// Clearing and then saving stores {"Streams":[]}, so the next load
    	        			// starts with an empty list.
    	        			public void onClick(DialogInterface dialog, 
    	        								int which) {
    	        			// Clear StreamList
    	        			streams.clear();
    	        			// Save Streamlist
    	        			saveList();
    	        			// update listview			
    	        			adapter.notifyDataSetChanged();
    	        			}
    	        		});
    	     
    	        // Setting Cancel Button
    	        alertDel.setNegativeButton(
    	        		getResources().getString(R.string.btn_cancel),
    	        		new DialogInterface.OnClickListener() {
    	        			public void onClick(DialogInterface dialog, 
    	        								int which) {
    	        			// Cancel
    	        			}
    	        		});
    	     
    	        // Showing Alert Dialog
    	        alertDel.show();
                break;

            default:
                eventConsumed = super.onOptionsItemSelected(item);
                break;
        }

        return eventConsumed;
    }
}
