/*
 * Uploads files to an Amazon S3 bucket using temporary session credentials, and builds the S3
 * client only when the first upload needs it. upload calls createClient, which reads AwsTokens and
 * turns the configured region string into a Region through resolveRegion. Each object is stored
 * under userId/folder/fileName and requests AES-256 server-side encryption. When an upload fails
 * with an AmazonClientException, the tokens are invalidated and the client is dropped, so the next
 * upload builds a new client from whatever AwsTokens.get() then returns.
 */
package com.talvario.sdk;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.talvario.sdk.types.AwsTokens;

import java.io.File;

class AwsS3Uploader implements UploadHandler {
    /**
     * Null until the first upload, and set back to null after an AmazonClientException so the next
     * upload rebuilds it with fresh tokens.
     */
    private AmazonS3Client s3Client;
    
    private final String userId;
    private final String folder;
    private final String bucket;
    private final String endpoint;
    private final String regionName;
    
    public AwsS3Uploader(String userId, String folder, String bucket, String endpoint, String regionStr) {
    	this.userId = userId;
    	this.folder = folder;
    	this.bucket = bucket;
    	this.endpoint = endpoint;
    	this.regionName = regionStr;
    }
    
    // convert the regionstring to a real region
    private Region resolveRegion() {
    	// The SDK's own name lookup is tried first. The manual branches below run only when that
    	// lookup gives no region.
    	Regions regionValue = Regions.fromName(regionName);
    	if (regionValue != null) {
    		Region ret = Region.getRegion(regionValue);
    		if (ret != null) {
    			CLog.v("AwsS3Uploader", "Using region "+ret);
    			return ret;
    		}
    	}
    	
    	// manual fallbacks
    	Region ret;
    	// Four names are mapped explicitly. Any other string, including null, falls back to
    	// us-east-1 with a warning.
    	if ("us-west-2".equals(regionName)) {
    		ret = Region.getRegion(Regions.US_WEST_2);
    	} else if ("us-west-1".equals(regionName)) {
    		ret = Region.getRegion(Regions.US_WEST_1);
    	} else if ("eu-west-1".equals(regionName)) {
    		ret = Region.getRegion(Regions.EU_WEST_1);
    	} else if ("us-east-1".equals(regionName)) {
    		ret = Region.getRegion(Regions.US_EAST_1);
    	} else {
            CLog.w("AwsS3Uploader", "Unknown region with regionstring "+regionName+"; defaulting to us-east-1");
    		ret = Region.getRegion(Regions.US_EAST_1);
    	}
    	
    	return ret;
    }
    
    @Override
    public boolean upload(int uploadId, File file) throws UploaderException {
  		// A null from createClient means AwsTokens had no tokens. It is reported as an
  		// UploaderException rather than a false return.
  		if (s3Client == null) {
  			s3Client = createClient();
  			if (s3Client == null) {
  	   			throw new UploaderException(uploadId+" Could not create AWS client");
  	       	}
  		}
  		// This check runs after the client is created, so a missing userId still causes a token
  		// lookup first.
  		if (userId == null) {
   			throw new UploaderException(uploadId+" Cannot uploadAndDeleteOneFile without valid userID");
       	}
        
        // key is userId/folder/fileName
        final long fileSize = file.length();
        // For example, userId "u1", folder "trips" and file "a.bin" give the key "u1/trips/a.bin".
        // A null folder becomes the text "null" in the key.
        final String key = userId +'/' + folder +'/' + file.getName();
        
        final ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);

        final PutObjectRequest putObjectRequest =
                new PutObjectRequest(bucket, key, file);
        putObjectRequest.setMetadata(objectMetadata);
        
       	// Stays false unless putObject returns. Both catch paths report failure through the return
       	// value instead of throwing.
       	boolean result = false;
        try {
            final PutObjectResult putObjectResult = s3Client.putObject(putObjectRequest);
            CLog.v("AwsS3Uploader", uploadId+" result="+putObjectResult.getETag());
            result = true;
        } catch (AmazonClientException e) {
            CLog.w("AwsS3Uploader",e.getMessage());
            // Clearing the tokens and the client makes the next upload call createClient again.
            AwsTokens.invalidate();
            s3Client = null;
        } catch (Exception e) {
            CLog.e("AwsS3Uploader", uploadId+" uploadAndDeleteOneFile " + file.getName() + " size="+fileSize, e);
        }
        
        return result;
    }
    
	/**
	 * Returns null when no tokens are available. Otherwise it builds a client from the access key,
	 * secret key and session token, with the fixed connection timeout and the configured endpoint
	 * and region.
	 */
	AmazonS3Client createClient() {    	
    	// temporary credentials
        final AwsTokens awsTokens = AwsTokens.get();
        if (awsTokens == null) {
        	CLog.v("AwsS3Uploader", "Cannot create AmazonS3Client without tokens");
        	return null;
        }
        
        ClientConfiguration clientConfig = new ClientConfiguration();
        // 15000 ms, that is 15 seconds, to establish a connection.
        clientConfig.setConnectionTimeout(15000);
        
        final AmazonS3Client s3Client = new AmazonS3Client(
          new BasicSessionCredentials(
              awsTokens.accessKey,
              awsTokens.secretKey,
              awsTokens.sessionToken), clientConfig);
        
        final String endpoint = this.endpoint;
        final Region region = resolveRegion();
        
        s3Client.setEndpoint(endpoint);
        s3Client.setRegion(region);
        
        CLog.v("AwsS3Uploader", "creating AmazonS3Client endpoint="+endpoint+" region="+region+" token="+AwsTokens.get());
        
		return s3Client;
	}
    
}
