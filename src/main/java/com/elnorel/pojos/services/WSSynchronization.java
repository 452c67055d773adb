/*
 * Three nested classes form a tree: an ObjectToSync holds PPToSync advances, and each advance
 * holds PictureToSync pictures. Each level's toString wraps every child's members in braces and
 * joins them with commas inside a JSON array. Strings pass through JSONObject.quote, which adds
 * the quotes and escapes the text, while numbers are written as they are. The classes are inner,
 * not static, so each instance needs an enclosing WSSynchronization to be created.
 */
package com.elnorel.pojos.services;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * What SyncPublicWorks and SendImage send. The to-JSON methods give the members of a JSON object
 * without the enclosing braces, which the callers add.
 */
public class WSSynchronization {

	/**
	 * A public work's sub-status and its advances, for set_obra.
	 */
	public class ObjectToSync {
		private long idPublicWork;
		private long idSubStatus;
		/**
		 * Must be set before toString: a null list makes its loop throw NullPointerException,
		 * while an empty one gives "physicalProgressToSync":[].
		 */
		private ArrayList<PPToSync> physicalProgressToSync;

		public long getIdPublicWork() {
			return idPublicWork;
		}

		public void setIdPublicWork(long idPublicWork) {
			this.idPublicWork = idPublicWork;
		}

		public void setIdSubStatus(long idSubStatus) {
			this.idSubStatus = idSubStatus;
		}

		public ArrayList<PPToSync> getPhysicalProgressToSync() {
			return physicalProgressToSync;
		}

		public void setPhysicalProgressToSync(ArrayList<PPToSync> physicalProgressToSync) {
			this.physicalProgressToSync = physicalProgressToSync;
		}

		@Override
		public String toString() {
			// A comma goes before every element but the first, found by the builder being
			// non-empty: for advances A and B the array becomes [{A},{B}].
			StringBuilder advances = new StringBuilder();
			for (PPToSync pp : physicalProgressToSync) {
				if (advances.length() > 0)
					advances.append(",");
				advances.append("{").append(pp.toString()).append("}");
			}
			// For work 7, sub-status 3 and no advances this gives
			// "idPublicWork":7,"idSubStatus":3,"physicalProgressToSync":[], to which the caller
			// adds the outer braces.
			return "\"idPublicWork\":" + idPublicWork
					+ ",\"idSubStatus\":" + idSubStatus
					+ ",\"physicalProgressToSync\":[" + advances + "]";
		}
	}

	/**
	 * An advance; idPhysicalProgress is the server's id (0 for a new one).
	 */
	public class PPToSync {
		private long idPhysicalProgress;
		private String date;
		private int progress;
		private String observations;
		/**
		 * Follows the same rule as the advances list: it must be non-null before toString, and an
		 * empty list gives [].
		 */
		private ArrayList<PictureToSync> picturesToSync;

		public void setIdPhysicalProgress(long idPhysicalProgress) {
			this.idPhysicalProgress = idPhysicalProgress;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public void setProgress(int progress) {
			this.progress = progress;
		}

		public void setObservations(String observations) {
			this.observations = observations;
		}

		public ArrayList<PictureToSync> getPicturesToSync() {
			return picturesToSync;
		}

		public void setPicturesToSync(ArrayList<PictureToSync> picturesToSync) {
			this.picturesToSync = picturesToSync;
		}

		@Override
		public String toString() {
			StringBuilder pictures = new StringBuilder();
			for (PictureToSync picture : picturesToSync) {
				if (pictures.length() > 0)
					pictures.append(",");
				pictures.append("{").append(picture.toString()).append("}");
			}
			// date and observations are quoted and escaped, so quotes or line breaks in the user's
			// text stay inside the JSON string; progress and the id go out as bare numbers.
			return "\"idPhysicalProgress\":" + idPhysicalProgress
					+ ",\"date\":" + JSONObject.quote(date)
					+ ",\"progress\":" + progress
					+ ",\"observations\":" + JSONObject.quote(observations)
					+ ",\"picturesToSync\":[" + pictures + "]";
		}
	}

	/**
	 * A picture with its geolocation. index is sent 1-based; code is empty in set_obra and the
	 * base64 image in set_image, where idPicture carries the advance's server id.
	 */
	public class PictureToSync {
		private long idPicture;
		private long idPublicWork;
		private int index;
		private String code;
		private String observations;
		private double latitude;
		private double longitude;

		public long getIdPicture() {
			return idPicture;
		}

		public void setIdPicture(long idPicture) {
			this.idPicture = idPicture;
		}

		public long getIdPublicWork() {
			return idPublicWork;
		}

		public void setIdPublicWork(long idPublicWork) {
			this.idPublicWork = idPublicWork;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getObservations() {
			return observations;
		}

		public void setObservations(String observations) {
			this.observations = observations;
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		@Override
		public String toString() {
			// Leaves out idPublicWork and code; jsonToSyncImage builds on this output and appends
			// them, so a field added here appears in both forms.
			return "\"idPicture\":" + idPicture
					+ ",\"index\":" + index
					+ ",\"observations\":" + JSONObject.quote(observations)
					+ ",\"latitude\":" + latitude
					+ ",\"longitude\":" + longitude;
		}

		public String jsonToSyncImage() {
			return toString()
					+ ",\"idPublicWork\":" + idPublicWork
					+ ",\"code\":" + JSONObject.quote(code);
		}

		/**
		 * For logs: it shows only the length of code instead of the base64 image, and throws
		 * NullPointerException when code was never set.
		 */
		public String toShortString() {
			return "idPicture: " + idPicture + " | idPublicWork: " + idPublicWork + " | index: " + index
					+ " | code length: " + code.length();
		}
	}
}
