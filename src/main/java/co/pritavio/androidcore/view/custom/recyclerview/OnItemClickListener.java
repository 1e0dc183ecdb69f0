package co.pritavio.androidcore.view.custom.recyclerview;

/**
 * Click and long click on a list item, with the item and its adapter position.
 */
public interface OnItemClickListener<T> {
    void onItemClick(T item, int position);
    void onLongItemClick(T item, int position);
}
