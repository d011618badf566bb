package com.caldalia.image;

/**
 * In ImageCacher, job 4 is sent once after the primary images and job 5 after each finished
 * download. Percentages run from 20 up to 100.
 */
public interface ImageCacheCallback {

	/**
	 * @param sectionId
	 * @param job
	 * @param percentage Percentage of the job completed. In the case of caching primary and secondary images,
	 * 				Primary complete=20%, loaded=80%
	 */
	public void respond( String sectionId, int job, int percentage );
	

	/**
	 * As the other respond, but here we also pass back the index of the object currently being processed. With
	 * images, count starts from the first primary.
	 * @param sectionId
	 * @param job
	 * @param index
	 * @param percentage Percentage of the job completed. In the case of caching primary and secondary images,
	 * 				Primary complete=20%, loaded=80%
	 */
	public void respond( String sectionId, int job, int index, int percentage );
	
}
