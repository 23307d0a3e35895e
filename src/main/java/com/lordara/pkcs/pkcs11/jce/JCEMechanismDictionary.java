package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;
import com.lordara.pki.INISAFEPKI;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The <code>JCEMechanismDictionary</code> provides a dictionary of PKCS #11 Mechanism ID's,
 * names, functionality flags and key size ranges.
 * 
 *    The default values are found in the resource file named JCEMechanismDictionary.properties
 * and can be extended by using the loadDictionary methods.
 *
 *   Entries in the resource file have the format
 *<pre>
 * &lt;ID (hex)&gt;=&lt;Name&gt;[:&lt;Functionality&gt;]...[:&lt;min,max&gt;]
 *</pre>
 *   Each field is separated by a colon. An entry whose name is "none" is ignored.
 *
 *   The following is a list of currently supported Functionality field values.
 * 
 * <pre>
 *EN         Encrypt Mechanism
 *DE         Decrypt Mechanism
 *DI         Digest Mechanism
 *SI         Signing Mechanism
 *SR         Signature with data recovery Mechanism
 *VE         Verify Mechanism
 *VR         Verify with data recovery Mechanism
 *GE         Generate Mechanism
 *GK         Key pair generation Mechanism
 *WR         Wrap Mechanism
 *UW         Unwrap Mechanism
 *DR         Derivation Mechanism
 *&lt;min,max&gt;  Key size range
 * </pre> 

 * @see		com.lordara.pkcs.pkcs11.PKCS11Constants
 *
*/
public class JCEMechanismDictionary implements PKCS11Constants {
    /**
     * All tables are static and shared by every caller; ids are stored as Long keys.
     */
    private static Hashtable idByName = new Hashtable();
    private static Hashtable nameById = new Hashtable();
    private static Hashtable functionalityById = new Hashtable();
    private static Hashtable keyRangeById = new Hashtable();
    /**
     * Rebuilt at the end of every loadDictionary call.
     */
    private static long[] idList = null;

    // KeyRange class to hold key size range
    private static class KeyRange {
        public long min;
        public long max;

        public KeyRange(long min, long max)
        {   this.min = min;
            this.max = max;
        }
    }
    
    // Statically load the Dictionary 

    static    
    {   // Load the dictionary values from the resource file
        // Name is always the first field in the property
        // Multiple fields can be listed per id/key (functionality bits)
    	try
    	{
    		// A failed default load is only reported on stderr. Lookups then return null or -1.
    		loadDictionary("JCEMechanismDictionary.properties");
    	}
    	catch (Exception e)
    	{
    		System.err.println("Failed to load default Mechanism Dictionary");
    	}

    }
    
    /**
     * Loads the dictionary information from the named resource file, resolved
     * relative to this class.
     * @param resourceFileName the name of a properties file to read
     */
    public static void loadDictionary(String resourceFileName) throws Exception
    {   loadDictionary(JCEMechanismDictionary.class, resourceFileName);
    }
    
    
    /*
     * Copy properties data from the resource specified by the strResource parameter
     * into the internal tables. If an id that already exists
     * is contained in the newer resource, it will overwrite the existing entry.
     */
    public synchronized static void loadDictionary(Class callingClass, String strResource) throws Exception
    {   InputStream requestStream = callingClass.getResourceAsStream( strResource );
        Properties newProps = new Properties(); 


        // A missing resource leaves the properties empty, and the id list is still rebuilt below. A
        // read or format error reaches the caller with nothing applied.
        if (requestStream != null)
        {   try
            {   newProps.load(requestStream);
            }
            finally
            {   if (requestStream != null)
                    requestStream.close();
            }
        }
        
        // Properties keeps no file order, so entries are applied in hash order.
        Enumeration propEnum = newProps.propertyNames();
                
        long id;
        Long idL;
        String name;
        String value;
	    StringTokenizer st;

        
        // Walk through each field in the property
        while (propEnum.hasMoreElements())
        {   String strId = (String) propEnum.nextElement();
            value = newProps.getProperty( strId );

            // Fetch the name from the first field of the property
            st = new StringTokenizer( value, ":");
            
            if ( st.hasMoreTokens() )
            {
                // The first colon-separated field is always the name. StringTokenizer skips empty
                // fields, so "::" acts as one separator.
                name = st.nextToken();
                
                // The whole entry is skipped, its flags and key range included. Anything stored
                // earlier for that id is kept.
                if (name.equals("none"))
                    continue;   // the entry is ignored entirely

                // Keys are bare hex digits: "1F" is id 31. "0x1F" throws NumberFormatException and
                // stops the load, with earlier entries already applied.
                id = Long.parseLong(strId,16);
                idL = new Long(id);
                // A reloaded id gets the new name, while its former name stays in idByName, still
                // mapping to the id.
                nameById.put(idL, name );
                idByName.put(name, new Long(id));
            }
            else
                id = Long.parseLong(strId,16);

            // The bits come from this entry alone, so a reload replaces earlier functionality
            // instead of adding to it.
            long functionality = 0;
            while (st.hasMoreTokens())
            {   String strFunct;
                strFunct = st.nextToken();

                // Unknown codes are ignored. Tokens are never empty, so charAt(0) below cannot
                // fail.
                if (strFunct.equals("EN"))
                    functionality |= CKF_ENCRYPT;
                else if (strFunct.equals("DE"))
                    functionality |= CKF_DECRYPT; 
                else if (strFunct.equals("DI"))
                    functionality |= CKF_DIGEST;
                else if (strFunct.equals("SI"))
                    functionality |= CKF_SIGN;
                else if (strFunct.equals("SR"))
                    functionality |= CKF_SIGN_RECOVER;
                else if (strFunct.equals("VE"))
                    functionality |= CKF_VERIFY;
                else if (strFunct.equals("VR"))
                    functionality |= CKF_VERIFY_RECOVER;
                else if (strFunct.equals("GE"))
                    functionality |= CKF_GENERATE;
                else if (strFunct.equals("GK"))
                    functionality |= CKF_GENERATE_KEY_PAIR;
                else if (strFunct.equals("WR"))
                    functionality |= CKF_WRAP; 
                else if (strFunct.equals("UW"))
                    functionality |= CKF_UNWRAP;
                else if (strFunct.equals("DR"))
                    functionality |= CKF_DERIVE;
                else if ( strFunct.charAt(0) == '<' )
                // Key Size Range Format <min val, max val>
                {   int comma = strFunct.indexOf(',');
                    // "<512,4096>" stores min 512 and max 4096. A range without a comma is
                    // ignored. Spaces inside cause NumberFormatException, and a missing '>' makes
                    // substring throw. An id keeps its earlier range when the new entry has none.
                    if (comma > 0)
                    {   long min =
                            Long.parseLong(strFunct.substring(1, comma));
                        long max =
                            Long.parseLong(strFunct.substring(
                                comma+1, strFunct.indexOf('>')
                            ));
                        keyRangeById.put(new Long(id), new KeyRange(min, max));
                    }
                }
            }
            // Stored even when no codes are listed, as 0. An entry with an empty value records
            // functionality 0 for its id without a name.
            functionalityById.put(new Long(id), new Long(functionality));
        }
        // The new list holds every id now named, once each.
        int count=0;
        Enumeration e = nameById.keys();
        // Create the idList cache
        idList = new long[nameById.size()];
        
        while( e.hasMoreElements() )
        {   idList[count++] = ((Long)e.nextElement()).longValue();
        }

    }


    /**
     * Calling this forces class initialization, which runs the static default load.
     */
    public static void load()
    {}

    
    /** Retrieve the minimum key value given the mechanism ID.
     * @param id the PKCS #11 mechanism ID to search for
     */
    public static long getMinKey( long id )
    {   KeyRange range = (KeyRange)(keyRangeById.get(new Long(id)));
        // An id without a key range gives -1, printed to stdout only when INISAFEPKI's isPrint is
        // set.
        if( range == null )
        {	if (INISAFEPKI.getInstance().isPrint)
        		System.out.println("getMinKey:" + id);
        	
            return -1;
        }
        return range.min;
    }

    /** Retrieve the maximum key value given the mechanism ID.
     * @param id the PKCS #11 mechanism ID to search for
     */
    public static long getMaxKey( long id )
    {   KeyRange range = (KeyRange)(keyRangeById.get(new Long(id)));
        if( range == null )
        {	if (INISAFEPKI.getInstance().isPrint)
        		System.out.println("getMaxKey:" + id);
            return -1;
        }
        return range.max;
    }

    /** Get a list of all of the id's that have been loaded into the
     * dictionary.
     */
    public static long[] getIDList()
    {   return idList;
    }

    /** Get the name associated with this mechanism ID.
     * @param mechanism a CK_MECHANISM structure with the ID field filled out.
     */
    public static String getNamebyMechanism( CK_MECHANISM mechanism )
    {   return getNamebyID(mechanism.type);
    }

    /** Get the name associated with this Mechanism ID.
     * @param id the ID to search for
     */
    public static String getNamebyID( long id )
    {   return (String) nameById.get(new Long(id));
    }

    /** Retrieve the Functionality associated with this Mechanism ID.
     * @param id the ID to search for
     */
    public static long getFunctionality( long id )
    {   Long functionality;
        functionality = (Long)( functionalityById.get(new Long(id)) );
        // An unknown id gives 0: no functionality.
        if(functionality == null)
            return 0;
        return functionality.longValue();
    }

    /** Detect if the cryptographic Mechanism has the defined functionality.
     * @param id the Mechanism ID
     * @param functionality the functionality to search for
     */
    public static boolean hasFunctionality( long id, long functionality )
    {   return (getFunctionality( id ) & functionality) != 0;
    }
}
