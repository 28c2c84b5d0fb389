/*
 * Wraps a Go-side configuration record of seventeen string fields and one long, SDKOnly, all read
 * and written by native accessors through refnum. The fields come in groups: build and identity
 * strings, URLs, algorithm and key pairs for SecureStore, Registry, Central and Repo, and app ID
 * lists. equals, hashCode and toString read all eighteen values in declaration order. Each of them
 * makes at least one native call per field and reflects whatever Go currently holds.
 */
package worker;

import go.Seq;

import java.util.Arrays;

/**
 * Final, so the field-wise equality below cannot be altered by a subclass.
 */
public final class OEM implements Seq.Proxy {
    static { Worker.touch(); }
    
    /**
     * Only Java-side state; every OEM value lives in the Go object this number names.
     */
    private final int refnum;
    
    /**
     * Records one more Go-side use of refnum with Seq, then returns it so the bridge can pass this
     * object to Go.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Asks Go for a new OEM through __NewOEM and registers the returned number with Seq before any
     * accessor can run.
     */
    public OEM() {
        this.refnum = __NewOEM();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __NewOEM();
    /**
     * Wraps an OEM that already exists in Go under refnum, registering it the same way.
     */
    OEM(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Getters here may return null; equals and hashCode treat null as a value of its own.
     */
    public final native String getBuild();
    public final native void setBuild(String v);
    
    /**
     * CID, CName and CNameEN are three independent strings; nothing on the Java side keeps them
     * consistent.
     */
    public final native String getCID();
    public final native void setCID(String v);
    
    public final native String getCName();
    public final native void setCName(String v);
    
    public final native String getCNameEN();
    public final native void setCNameEN(String v);
    
    /**
     * CentralURL and CloudUrl are distinct fields with differently cased names; both are plain
     * strings with no URL check on the Java side.
     */
    public final native String getCentralURL();
    public final native void setCentralURL(String v);

	public final native String getCloudUrl();
    public final native void setCloudUrl(String v);
    
    public final native String getCloudKey();
    public final native void setCloudKey(String v);
    
    /**
     * Each Alg field sits next to its Key field, but they are separate Go fields, read and
     * compared one by one.
     */
    public final native String getSecureStoreAlg();
    public final native void setSecureStoreAlg(String v);
    
    public final native String getSecureStoreKey();
    public final native void setSecureStoreKey(String v);
    
    public final native String getRegistryAlg();
    public final native void setRegistryAlg(String v);
    
    public final native String getRegistryKey();
    public final native void setRegistryKey(String v);
    
    public final native String getCentralAlg();
    public final native void setCentralAlg(String v);
    
    public final native String getCentralKey();
    public final native void setCentralKey(String v);
    
    public final native String getRepoAlg();
    public final native void setRepoAlg(String v);
    
    public final native String getRepoKey();
    public final native void setRepoKey(String v);
    
    /**
     * AppIDPrefixes and AppIDs are each one string; any list structure inside them is not parsed
     * here.
     */
    public final native String getAppIDPrefixes();
    public final native void setAppIDPrefixes(String v);
    
    public final native String getAppIDs();
    public final native void setAppIDs(String v);
    
    /**
     * The only numeric field: a Java long, so it is compared with != in equals and boxed to Long
     * in hashCode.
     */
    public final native long getSDKOnly();
    public final native void setSDKOnly(long v);

    /**
     * Walks the fields in declaration order, returning false at the first difference; a full match
     * costs thirty-six native calls, two per field.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof OEM)) {
            return false;
        }
        OEM that = (OEM)o;
        // Same null-safe pattern as every string field: both null match, one null fails, otherwise
        // String.equals decides.
        String b_Build = this.getBuild();
        String that_b_Build = that.getBuild();
        if (b_Build == null) {
            if (that_b_Build != null) {
                return false;
            }
        } else if (!b_Build.equals(that_b_Build)) {
            return false;
        }
        String b_CID = this.getCID();
        String that_b_CID = that.getCID();
        if (b_CID == null) {
            if (that_b_CID != null) {
                return false;
            }
        } else if (!b_CID.equals(that_b_CID)) {
            return false;
        }
        String b_CName = this.getCName();
        String that_b_CName = that.getCName();
        if (b_CName == null) {
            if (that_b_CName != null) {
                return false;
            }
        } else if (!b_CName.equals(that_b_CName)) {
            return false;
        }
        String b_CNameEN = this.getCNameEN();
        String that_b_CNameEN = that.getCNameEN();
        if (b_CNameEN == null) {
            if (that_b_CNameEN != null) {
                return false;
            }
        } else if (!b_CNameEN.equals(that_b_CNameEN)) {
            return false;
        }
        String b_CentralURL = this.getCentralURL();
        String that_b_CentralURL = that.getCentralURL();
        if (b_CentralURL == null) {
            if (that_b_CentralURL != null) {
                return false;
            }
        } else if (!b_CentralURL.equals(that_b_CentralURL)) {
            return false;
        }
        // CloudUrl is checked after CentralURL, matching the accessor order, so by the time its
        // pair is read, ten calls have already been made for the five earlier fields.
        String b_CloudUrl = this.getCloudUrl();
        String that_b_CloudUrl = that.getCloudUrl();
        if (b_CloudUrl == null) {
            if (that_b_CloudUrl != null) {
                return false;
            }
        } else if (!b_CloudUrl.equals(that_b_CloudUrl)) {
            return false;
        }
        String b_CloudKey = this.getCloudKey();
        String that_b_CloudKey = that.getCloudKey();
        if (b_CloudKey == null) {
            if (that_b_CloudKey != null) {
                return false;
            }
        } else if (!b_CloudKey.equals(that_b_CloudKey)) {
            return false;
        }
        String b_SecureStoreAlg = this.getSecureStoreAlg();
        String that_b_SecureStoreAlg = that.getSecureStoreAlg();
        if (b_SecureStoreAlg == null) {
            if (that_b_SecureStoreAlg != null) {
                return false;
            }
        } else if (!b_SecureStoreAlg.equals(that_b_SecureStoreAlg)) {
            return false;
        }
        String b_SecureStoreKey = this.getSecureStoreKey();
        String that_b_SecureStoreKey = that.getSecureStoreKey();
        if (b_SecureStoreKey == null) {
            if (that_b_SecureStoreKey != null) {
                return false;
            }
        } else if (!b_SecureStoreKey.equals(that_b_SecureStoreKey)) {
            return false;
        }
        String b_RegistryAlg = this.getRegistryAlg();
        String that_b_RegistryAlg = that.getRegistryAlg();
        if (b_RegistryAlg == null) {
            if (that_b_RegistryAlg != null) {
                return false;
            }
        } else if (!b_RegistryAlg.equals(that_b_RegistryAlg)) {
            return false;
        }
        String b_RegistryKey = this.getRegistryKey();
        String that_b_RegistryKey = that.getRegistryKey();
        if (b_RegistryKey == null) {
            if (that_b_RegistryKey != null) {
                return false;
            }
        } else if (!b_RegistryKey.equals(that_b_RegistryKey)) {
            return false;
        }
        String b_CentralAlg = this.getCentralAlg();
        String that_b_CentralAlg = that.getCentralAlg();
        if (b_CentralAlg == null) {
            if (that_b_CentralAlg != null) {
                return false;
            }
        } else if (!b_CentralAlg.equals(that_b_CentralAlg)) {
            return false;
        }
        String b_CentralKey = this.getCentralKey();
        String that_b_CentralKey = that.getCentralKey();
        if (b_CentralKey == null) {
            if (that_b_CentralKey != null) {
                return false;
            }
        } else if (!b_CentralKey.equals(that_b_CentralKey)) {
            return false;
        }
        String b_RepoAlg = this.getRepoAlg();
        String that_b_RepoAlg = that.getRepoAlg();
        if (b_RepoAlg == null) {
            if (that_b_RepoAlg != null) {
                return false;
            }
        } else if (!b_RepoAlg.equals(that_b_RepoAlg)) {
            return false;
        }
        String b_RepoKey = this.getRepoKey();
        String that_b_RepoKey = that.getRepoKey();
        if (b_RepoKey == null) {
            if (that_b_RepoKey != null) {
                return false;
            }
        } else if (!b_RepoKey.equals(that_b_RepoKey)) {
            return false;
        }
        String b_AppIDPrefixes = this.getAppIDPrefixes();
        String that_b_AppIDPrefixes = that.getAppIDPrefixes();
        if (b_AppIDPrefixes == null) {
            if (that_b_AppIDPrefixes != null) {
                return false;
            }
        } else if (!b_AppIDPrefixes.equals(that_b_AppIDPrefixes)) {
            return false;
        }
        String b_AppIDs = this.getAppIDs();
        String that_b_AppIDs = that.getAppIDs();
        if (b_AppIDs == null) {
            if (that_b_AppIDs != null) {
                return false;
            }
        } else if (!b_AppIDs.equals(that_b_AppIDs)) {
            return false;
        }
        // Compared by value, so for example SDKOnly values of 1 and 0 make two otherwise identical
        // records unequal.
        long b_SDKOnly = this.getSDKOnly();
        long that_b_SDKOnly = that.getSDKOnly();
        if (b_SDKOnly != that_b_SDKOnly) {
            return false;
        }
        // True only when all eighteen values matched.
        return true;
    }
    
    @Override public int hashCode() {
        // Hashes exactly the fields that equals compares, in the same order, so equal objects hash
        // alike; SDKOnly becomes a Long, whose hash folds its high and low 32 bits together.
        return Arrays.hashCode(new Object[] { getBuild(), getCID(), getCName(), getCNameEN(), getCentralURL(), getCloudUrl(), getCloudKey(), getSecureStoreAlg(), getSecureStoreKey(), getRegistryAlg(), getRegistryKey(), getCentralAlg(), getCentralKey(), getRepoAlg(), getRepoKey(), getAppIDPrefixes(), getAppIDs(), getSDKOnly() });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        // Prints every field by name in full, for example OEM{Build:b,CID:c,...,SDKOnly:0,}, with
        // null strings shown as null and a trailing comma before the closing brace.
        b.append("OEM").append("{");
        b.append("Build:").append(getBuild()).append(",");
        b.append("CID:").append(getCID()).append(",");
        b.append("CName:").append(getCName()).append(",");
        b.append("CNameEN:").append(getCNameEN()).append(",");
        b.append("CentralURL:").append(getCentralURL()).append(",");
        b.append("CloudUrl:").append(getCloudUrl()).append(",");
        b.append("CloudKey:").append(getCloudKey()).append(",");
        b.append("SecureStoreAlg:").append(getSecureStoreAlg()).append(",");
        b.append("SecureStoreKey:").append(getSecureStoreKey()).append(",");
        b.append("RegistryAlg:").append(getRegistryAlg()).append(",");
        b.append("RegistryKey:").append(getRegistryKey()).append(",");
        b.append("CentralAlg:").append(getCentralAlg()).append(",");
        b.append("CentralKey:").append(getCentralKey()).append(",");
        b.append("RepoAlg:").append(getRepoAlg()).append(",");
        b.append("RepoKey:").append(getRepoKey()).append(",");
        b.append("AppIDPrefixes:").append(getAppIDPrefixes()).append(",");
        b.append("AppIDs:").append(getAppIDs()).append(",");
        b.append("SDKOnly:").append(getSDKOnly()).append(",");
        return b.append("}").toString();
    }
}
