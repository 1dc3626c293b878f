/*
 * Builds a 40-character lowercase hex identifier and stores it in a session data item. evaluate
 * reads the user name from the data item named by the UserName attribute and hands it to
 * generateSessionID. That method hex-encodes 20 bytes from a SHA1PRNG generator, appends the user
 * name and the current date text, and hashes the combined string with SHA-1. hexEncode serves both
 * steps, first for the random bytes and then for the 20-byte digest. If either algorithm is
 * unavailable the method returns null, and evaluate stores that null.
 */
package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

/**
 * Generate Random or Unique ID rule used to generate a session ID using a
 * secure random number generator.
 */
public class GenerateSessionID extends Rule implements IRule, IErrorHandlingRule, IGenericDialogSpec
{
    
    /** Version UID for serialization */
    private static final long serialVersionUID = 1L;

    /** The class display name */
    public static final String CLASSNAME = "Generate Random Session ID";

    /** The user name attribute name */
    public static final String ATTR_USER_NAME = "UserName";
    

    /** The result attribute name */
    public static final String ATTR_SESSION_ID = "SessionID";

    //    Static block.
    static
    {
		  // Required attributes setup
		  setRequiredAttributesNames( CLASSNAME,
		  new String[] { ATTR_USER_NAME, ATTR_SESSION_ID});
		  setRequiredAttributesLabel( CLASSNAME,
		  new String[] { "User Name", "Session ID" });
		  setRequiredAttributesHelpText( CLASSNAME, 
		  new String[] { "Input User Name", "Resulting session ID" });
		  setRequiredAttributesComponentType( CLASSNAME, 
		  new String[] { "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUES",
		  "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser"});
		  setRequiredAttributesComponentValue( CLASSNAME, 
		  new Object[] { "Data Item Chooser|-1|true|true|com.acquire.intelligentforms.entities.Property",
		  "Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.Property" });
		  // Only UserName is flagged mandatory; evaluate still always uses SessionID as the target
		  // item name.
		  setRequiredAttributesManadatory( CLASSNAME, new boolean [] { true, false });
		  setRequiredAttributesEntityDependence( CLASSNAME,
		  new Class[] { Property.class,  Property.class });
		  setRequiredAttributesListener( CLASSNAME, new boolean[] { false,
		  false });
		  setRequiredAttributesTab(CLASSNAME, new String[] {
		  "Details", "Details"});
		  setRequiredTabNames( CLASSNAME, new String[] { "Details" }); // help
		  setHelpFile( CLASSNAME, "unknown.htm" );
		  setClassDisplayName( CLASSNAME, "Generate Random Session ID" );
    }

    /**
     * This constructor is used to set context.
     * 
     * @param p_context
     */
    public GenerateSessionID(ContextObject p_context)
    {
        super(p_context);
    }//end constructor      

    /**
     * This method is used to get class identifier.
     * 
     * @return String
     */
    public static String getClassIdentifier()
    {
        return CLASSNAME;
    }

    /**
     * This method is used to string display string.
     * 
     * @return String
     */
    public String getDisplayString()
    {
        return "Generate Random Session ID";
    } 

    /**
     * This method is used to handle IErrorHandlingRule.
     * 
     * @return boolean
     */
    public boolean supportsErrorCode()
    {
        return false;
    }

    /**
     * This method is used to evalute the rule.
     * 
     * @param p_formSession the form session
     * @exception Exception
     */
    public int evaluate(FormSession p_formSession) throws Exception
    {
       /**
        * Obtain a handle to the data dictionary for the current session
        */
        SessionDictionary sesDic = p_formSession.getSessionDictionary();
        // Both attributes hold data item names; the user name value is fetched from the dictionary
        // in the call below.
        String userName = (String) this.getAttribute(ATTR_USER_NAME);
        String sessionID = (String) this.getAttribute(ATTR_SESSION_ID);        
        String sid = generateSessionID((String)sesDic.getPropertyValue(userName));
        // The result is written even when generateSessionID returned null.
        sesDic.setPropertyValue(sessionID, sid);
        return 1;
    }   

    /**
     * Generate a random unique identification key
     * @return the hex encoded session ID, or null if the algorithm is not available
     */	
	private String generateSessionID(String username) {
		String sessionID = null;
		try {
			/**
			 * SHA for an SHA1PRNG algorithm. Returns an instances of this class for 
			 * for the specified pseudo-random number generation (PRNG) algorithm.
			 */
			SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
			/** Generate random bytes */
			byte[] randomBytes = new byte[20];
			// 20 random bytes hex-encode to 40 characters before the user name and date are
			// appended.
			prng.nextBytes(randomBytes);
			String randomNum = hexEncode(randomBytes);
			// String concatenation turns a null username into "null" and the Date into its
			// toString text, so two calls for the same user within the same second still differ
			// through the random prefix.
			randomNum = randomNum + username + new Date();

			/** Return a MessageDigest object that implements the named algorithm */
			MessageDigest sha = MessageDigest.getInstance("SHA-1");

			/** Calculate the message digest */
			byte[] result = sha.digest(randomNum.getBytes());
			// SHA-1 always yields 20 bytes, so the ID is 40 hex characters whatever the user name
			// length; getBytes uses the platform default charset, so non-ASCII user names hash
			// differently on JVMs with different defaults.
			sessionID = hexEncode(result);
		}
		catch (NoSuchAlgorithmException ex) {
			// The exception is printed to standard error and not rethrown, leaving sessionID null.
			System.err.println(ex);
		}
		return sessionID;
	}
	
    /**
     * Encodes the given bytes as a lowercase hexadecimal string.
     * @param aInput
     * @return ID
     */
	private static String hexEncode( byte[] aInput){
		StringBuilder result = new StringBuilder();
		// Index n maps to the nth lowercase hex digit.
		char[] digits = {'0', '1', '2', '3', '4','5','6','7','8','9','a','b','c','d','e','f'};
		for ( int idx = 0; idx < aInput.length; ++idx) {
			byte b = aInput[idx];
			// The byte is sign-extended to int before masking, so 0xf0 keeps only bits 4 to 7 and
			// the shifted index stays in 0..15; for b = -1 (0xFF) both lines select 'f', giving
			// "ff", whereas an unmasked b >> 4 would give -1.
			result.append( digits[ (b & 0xf0) >> 4 ] );
			result.append( digits[ b & 0x0f] );
		}
		// The output length is exactly twice the input length, high nibble first.
		return result.toString();
	}
}
