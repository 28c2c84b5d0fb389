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
        String thisBuild = this.getBuild();
        String thatBuild = that.getBuild();
        if (thisBuild == null) {
            if (thatBuild != null) {
                return false;
            }
        } else if (!thisBuild.equals(thatBuild)) {
            return false;
        }
        String thisCID = this.getCID();
        String thatCID = that.getCID();
        if (thisCID == null) {
            if (thatCID != null) {
                return false;
            }
        } else if (!thisCID.equals(thatCID)) {
            return false;
        }
        String thisCName = this.getCName();
        String thatCName = that.getCName();
        if (thisCName == null) {
            if (thatCName != null) {
                return false;
            }
        } else if (!thisCName.equals(thatCName)) {
            return false;
        }
        String thisCNameEN = this.getCNameEN();
        String thatCNameEN = that.getCNameEN();
        if (thisCNameEN == null) {
            if (thatCNameEN != null) {
                return false;
            }
        } else if (!thisCNameEN.equals(thatCNameEN)) {
            return false;
        }
        String thisCentralURL = this.getCentralURL();
        String thatCentralURL = that.getCentralURL();
        if (thisCentralURL == null) {
            if (thatCentralURL != null) {
                return false;
            }
        } else if (!thisCentralURL.equals(thatCentralURL)) {
            return false;
        }
        // CloudUrl is checked after CentralURL, matching the accessor order, so by the time its
        // pair is read, ten calls have already been made for the five earlier fields.
        String thisCloudUrl = this.getCloudUrl();
        String thatCloudUrl = that.getCloudUrl();
        if (thisCloudUrl == null) {
            if (thatCloudUrl != null) {
                return false;
            }
        } else if (!thisCloudUrl.equals(thatCloudUrl)) {
            return false;
        }
        String thisCloudKey = this.getCloudKey();
        String thatCloudKey = that.getCloudKey();
        if (thisCloudKey == null) {
            if (thatCloudKey != null) {
                return false;
            }
        } else if (!thisCloudKey.equals(thatCloudKey)) {
            return false;
        }
        String thisSecureStoreAlg = this.getSecureStoreAlg();
        String thatSecureStoreAlg = that.getSecureStoreAlg();
        if (thisSecureStoreAlg == null) {
            if (thatSecureStoreAlg != null) {
                return false;
            }
        } else if (!thisSecureStoreAlg.equals(thatSecureStoreAlg)) {
            return false;
        }
        String thisSecureStoreKey = this.getSecureStoreKey();
        String thatSecureStoreKey = that.getSecureStoreKey();
        if (thisSecureStoreKey == null) {
            if (thatSecureStoreKey != null) {
                return false;
            }
        } else if (!thisSecureStoreKey.equals(thatSecureStoreKey)) {
            return false;
        }
        String thisRegistryAlg = this.getRegistryAlg();
        String thatRegistryAlg = that.getRegistryAlg();
        if (thisRegistryAlg == null) {
            if (thatRegistryAlg != null) {
                return false;
            }
        } else if (!thisRegistryAlg.equals(thatRegistryAlg)) {
            return false;
        }
        String thisRegistryKey = this.getRegistryKey();
        String thatRegistryKey = that.getRegistryKey();
        if (thisRegistryKey == null) {
            if (thatRegistryKey != null) {
                return false;
            }
        } else if (!thisRegistryKey.equals(thatRegistryKey)) {
            return false;
        }
        String thisCentralAlg = this.getCentralAlg();
        String thatCentralAlg = that.getCentralAlg();
        if (thisCentralAlg == null) {
            if (thatCentralAlg != null) {
                return false;
            }
        } else if (!thisCentralAlg.equals(thatCentralAlg)) {
            return false;
        }
        String thisCentralKey = this.getCentralKey();
        String thatCentralKey = that.getCentralKey();
        if (thisCentralKey == null) {
            if (thatCentralKey != null) {
                return false;
            }
        } else if (!thisCentralKey.equals(thatCentralKey)) {
            return false;
        }
        String thisRepoAlg = this.getRepoAlg();
        String thatRepoAlg = that.getRepoAlg();
        if (thisRepoAlg == null) {
            if (thatRepoAlg != null) {
                return false;
            }
        } else if (!thisRepoAlg.equals(thatRepoAlg)) {
            return false;
        }
        String thisRepoKey = this.getRepoKey();
        String thatRepoKey = that.getRepoKey();
        if (thisRepoKey == null) {
            if (thatRepoKey != null) {
                return false;
            }
        } else if (!thisRepoKey.equals(thatRepoKey)) {
            return false;
        }
        String thisAppIDPrefixes = this.getAppIDPrefixes();
        String thatAppIDPrefixes = that.getAppIDPrefixes();
        if (thisAppIDPrefixes == null) {
            if (thatAppIDPrefixes != null) {
                return false;
            }
        } else if (!thisAppIDPrefixes.equals(thatAppIDPrefixes)) {
            return false;
        }
        String thisAppIDs = this.getAppIDs();
        String thatAppIDs = that.getAppIDs();
        if (thisAppIDs == null) {
            if (thatAppIDs != null) {
                return false;
            }
        } else if (!thisAppIDs.equals(thatAppIDs)) {
            return false;
        }
        // Compared by value, so for example SDKOnly values of 1 and 0 make two otherwise identical
        // records unequal.
        long thisSDKOnly = this.getSDKOnly();
        long thatSDKOnly = that.getSDKOnly();
        if (thisSDKOnly != thatSDKOnly) {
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
