package com.torvedex.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvedex.reader.overlay.GalleryContent;
import com.zalratec.R;

import java.io.File;
import java.util.ArrayList;

class ImageOverlayAdapter extends RecyclerView.Adapter<ImageOverlayAdapter.ViewHolder>  {

	private File dirPhoto = null;
	private GalleryContent.Mode galleryMode = null;
	private ArrayList<String> images;

	/**
	 * images holds file names relative to dirPhoto; the list is kept by reference, so outside
	 * changes need a notify call.
	 */
	ImageOverlayAdapter(File dirPhoto, ArrayList<String> images, GalleryContent.Mode galleryMode) {
		this.dirPhoto = dirPhoto;
		this.galleryMode = galleryMode;
		this.images = images;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.foto, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the position itself.
		return position;
	}

	@Override
	public int getItemCount() {
		return images.size();
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {

		// Decodes the file again at every bind. decodeFile returns null for a missing or
		// unreadable file, leaving the view without an image.
		Bitmap myBitmap = BitmapFactory.decodeFile(dirPhoto+ File.separator+images.get(position));
		holder.imageViewFoto.setImageBitmap(myBitmap);
		
		// Both branches set the scale type, because a reused holder would otherwise keep the mode
		// of its previous item.
		if(galleryMode==GalleryContent.Mode.fill)
			holder.imageViewFoto.setScaleType(ImageView.ScaleType.FIT_XY);
		else
			holder.imageViewFoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// Shows wherever CENTER_INSIDE leaves space around the image.
		holder.imageViewFoto.setBackgroundColor(Color.BLUE);
	}

	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	class ViewHolder extends RecyclerView.ViewHolder  {

		View v;
		ImageView imageViewFoto;

		ViewHolder(View v) {
			super(v);
			this.v=v;
			imageViewFoto = v.findViewById(R.id.imageViewFoto);
		}
	}
}
