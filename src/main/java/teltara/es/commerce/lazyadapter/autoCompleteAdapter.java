/*
 * Supplies client suggestions for an autocomplete field by filtering the full client array on a
 * case-insensitive substring match of the name. The base ArrayAdapter is given the full array, but
 * count, items and views all come from tmpDataShown. That list is empty until the first filter
 * pass fills it.
 */
package teltara.es.commerce.lazyadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import teltara.es.commerce.clases.cCliente;

public class autoCompleteAdapter extends ArrayAdapter<cCliente> implements Filterable {
	Context mContext;
    int layoutResourceId;
    cCliente data[] = null;
    /**
     * Holds the current suggestions; it starts empty and is replaced on the UI thread when each
     * filter run publishes its results.
     */
    ArrayList<cCliente> tmpDataShown = new ArrayList<cCliente>();  

	public autoCompleteAdapter(Context mContext, int layoutResourceId, cCliente[] _data) {
		  super(mContext, layoutResourceId, _data);
		  this.mContext = mContext;
		  this.data = _data;
		  this.layoutResourceId = layoutResourceId;
		}
    
    @Override
  public int getCount() {
    return tmpDataShown != null ? tmpDataShown.size() : 0;
  }
  
    @Override
  public cCliente getItem(int position) {
    return tmpDataShown.get(position);
  }
  
    @Override
  public Filter getFilter() {
    Filter nameFilter = new Filter() {    
     // A single FilterResults instance is reused for every run and also serves as the lock in
     // performFiltering.
     Filter.FilterResults filterResults = new Filter.FilterResults();
          @Override
          protected FilterResults performFiltering(CharSequence constraint) {
            synchronized (filterResults) {
              // A null constraint leaves the previous results in place and returns them unchanged.
              if (constraint != null) {
                ArrayList<cCliente> filtrados = new ArrayList<cCliente>();
                filtrados = getFilteredResults(constraint);
                filterResults.values = filtrados;            
                filterResults.count = filtrados.size();                
              }  
              return filterResults;
            }
          }

@Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Reads the shared filterResults rather than the results argument; a positive count
      // refreshes the list, and zero invalidates it.
      tmpDataShown = (ArrayList<cCliente>) filterResults.values;
      if(filterResults != null && filterResults.count > 0){
        notifyDataSetChanged();
      } else {
        notifyDataSetInvalidated();
      }         
    }

   };
   return nameFilter; 
  }

  private ArrayList<cCliente> getFilteredResults(CharSequence constraint){        
ArrayList<cCliente> searchTextAutoSuggestList = new ArrayList<cCliente>(Arrays.asList(data));
    ArrayList<cCliente> filteredSearchTextAutoSuggestList = new ArrayList<cCliente>();
    for(int i = 0 ; i < searchTextAutoSuggestList.size() ; i++) {
      // Both sides are lowercased, so typing "an" matches both "Ana" and "Juan"; each nombre must
      // be non-null.
      if(searchTextAutoSuggestList.get(i).getNombre().toLowerCase().contains(constraint.toString().toLowerCase()))
        filteredSearchTextAutoSuggestList.add(searchTextAutoSuggestList.get(i));
    }
    return filteredSearchTextAutoSuggestList;

  }
  
  @Override
  public View getView(int position,  View convertView,  ViewGroup parent) {
    // The base view is the layout's TextView, and its text is then replaced with the name of the
    // client in the filtered list.
    TextView tv = (TextView) super.getView(position, convertView, parent);
    cCliente cliente = getItem(position);
    tv.setText(cliente.getNombre());
    return tv;
  }
}
