/*
 * Describes one detected card or beacon: identity, signal strength, security code, type,
 * generation, storage space, file table, statistics and an optional linked myMovEO beacon. Type is
 * held as an enum but converted to and from one-byte codes by setType, getTypeAsByte, parseType
 * and evalType, and parsed from its enum name as text; generation is parsed from text the same
 * way. Equality and hashing use only Id, so two cards with the same Id count as one in sets and
 * maps.
 */
package fr.zenbefen.blueeo.domain.eop;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.domain.eop.fat.EOFile;

import java.io.Serializable;
import java.util.HashMap;

public class PojoCarte implements Serializable, Comparable<PojoCarte> {

  private static final long serialVersionUID = 5839122027072431943L;

  /**
   * One-byte type codes 0x01 to 0x09; each maps to one TYPE value in the conversion methods below,
   * and 0 is produced for UNKNOWN.
   */
  public static final byte TYPE_FEUR12          = (byte) 0x01;
  public static final byte TYPE_BALISE          = (byte) 0x02;
  public static final byte TYPE_BALISESOLAIRE   = (byte) 0x03;
  public static final byte TYPE_NAVIKEA         = (byte) 0x04;
  public static final byte TYPE_FEUR25          = (byte) 0x05;
  public static final byte TYPE_KBEOP           = (byte) 0x06;
  public static final byte TYPE_FEUR25v2        = (byte) 0x07;
  public static final byte TYPE_NAVIGUEOX       = (byte) 0x08;
  public static final byte TYPE_KB              = (byte) 0x09;

  /**
   * UNKOWN is what parseGeneration returns for any text that names no other constant.
   */
  public static enum Generation {
    EO36V1,
    EO36V2,
    EO36V3,
    EOPLUS,
    NAVIGUEOX,
    UNKOWN

  }
  
  public String Id;
  public String RSSI;
  public String Serial="";
  public String CodeSecurite=null;
  public String Pin;
  public Fiche Fiche;
  public TYPE Type;
  public Generation generation;
  
  public String Label;
  public int Version;

  public long idble;
  public long FullSpace;
  public long LeftSpace;
  public HashMap<Integer, EOFile> Fat = new HashMap<Integer, EOFile>();
  public  Statistic Statistiques;
  public String Profil;
  
  //myMovEO
  private Optional<MyMovEOBeacon> mymoveo = Optional.absent();
  
  /**
   * UNKNOWN is the fallback of both parseType methods.
   */
  public static enum TYPE {
    UNKNOWN, FEUR12, FEUR25, FEUR25v2, KBEOP, BALISE, BALISESOLAIRE, KB, NAVIKEA, NAVIGUEOX
  }

  /**
   * Leaves Type, Fiche, Label and the numeric fields at their defaults, null or 0.
   */
  public PojoCarte(String id, String rssi, String pin, Generation generation, String vProfil ) {
      this.Id = id;
      this.RSSI = rssi;
      this.Pin = pin;
      this.generation = generation;
      this.Profil = vProfil;
  }
  
  /**
   * Only Id is set, which is all that equals and hashCode read.
   */
  public PojoCarte(String id) {
      this.Id = id;
  }

  /**
   * A code matching no constant leaves Type unchanged instead of resetting it, e.g. setType((byte)
   * 0x0A) keeps the previous value.
   */
  public void setType(byte val) {
    switch (val) {
    case PojoCarte.TYPE_FEUR12:
      Type = TYPE.FEUR12;
      break;
    case PojoCarte.TYPE_FEUR25:
      Type = TYPE.FEUR25;
      break;
    case PojoCarte.TYPE_FEUR25v2:
        Type = TYPE.FEUR25v2;
        break;
    case PojoCarte.TYPE_KBEOP:
        Type = TYPE.KBEOP;
        break;
    case PojoCarte.TYPE_BALISE:
      Type = TYPE.BALISE;
      break;

    case PojoCarte.TYPE_BALISESOLAIRE:
      Type = TYPE.BALISESOLAIRE;
      break;
    case PojoCarte.TYPE_KB:
        Type = TYPE.KB;
        break;
    case PojoCarte.TYPE_NAVIKEA:
      Type = TYPE.NAVIKEA;
      break;

    case PojoCarte.TYPE_NAVIGUEOX:
        Type = TYPE.NAVIGUEOX;
        break;

    }
  }

  /**
   * Inverse of setType, with UNKNOWN giving 0; Type must be set first, since switching on a null
   * enum throws NullPointerException.
   */
  public byte getTypeAsByte() {
    byte val = 0;
    
    switch(Type) {
    case BALISE:
      val = PojoCarte.TYPE_BALISE;
      break;
    case BALISESOLAIRE:
    	val = PojoCarte.TYPE_BALISESOLAIRE;
      break;
    case FEUR12:
    	val = PojoCarte.TYPE_FEUR12;
      break;
    case NAVIKEA:
    	val = PojoCarte.TYPE_NAVIKEA;
      break;
    case FEUR25:
      val = PojoCarte.TYPE_FEUR25;
      break;
    case FEUR25v2:
        val = PojoCarte.TYPE_FEUR25v2;
      break;
    case KBEOP:
    	val = PojoCarte.TYPE_KBEOP;
      break;
    case NAVIGUEOX:
      val = PojoCarte.TYPE_NAVIGUEOX;
      break;
    case KB:
        val = PojoCarte.TYPE_KB;
      break;
    case UNKNOWN:
    default:
      break;
    }
    
    return val;
  }

  /**
   * Matches the exact enum name, case-sensitive, so "feur12" yields UNKNOWN; a null argument
   * throws NullPointerException.
   */
  public static TYPE parseType(final String type) {
    if (type.equals(PojoCarte.TYPE.FEUR12.toString()))
      return TYPE.FEUR12;
    else if (type.equals(PojoCarte.TYPE.FEUR25.toString()))
        return TYPE.FEUR25;
    else if (type.equals(PojoCarte.TYPE.FEUR25v2.toString()))
        return TYPE.FEUR25v2;
    else if (type.equals(PojoCarte.TYPE.KBEOP.toString()))
        return TYPE.KBEOP;
    else if (type.equals(PojoCarte.TYPE.NAVIKEA.toString()))
        return TYPE.NAVIKEA;
    else if (type.equals(PojoCarte.TYPE.NAVIGUEOX.toString()))
      return TYPE.NAVIGUEOX;
    else if (type.equals(PojoCarte.TYPE.BALISE.toString()))
        return TYPE.BALISE;
    else if (type.equals(PojoCarte.TYPE.BALISESOLAIRE.toString()))
        return TYPE.BALISESOLAIRE;
      else if (type.equals(PojoCarte.TYPE.KB.toString()))
          return TYPE.KB;
    else {
      return TYPE.UNKNOWN;
    }
  }

  /**
   * Same mapping as setType but returning the value, with UNKNOWN for any other byte such as 0x00
   * or 0x0A.
   */
  public static TYPE parseType(final byte aByte) {
    switch(aByte) {
      case TYPE_BALISE:
          return TYPE.BALISE;
      case TYPE_BALISESOLAIRE:
          return TYPE.BALISESOLAIRE;
      case TYPE_FEUR12:
          return TYPE.FEUR12;
      case TYPE_NAVIKEA:
        return TYPE.NAVIKEA;
      case TYPE_FEUR25:
        return TYPE.FEUR25;
      case TYPE_FEUR25v2:
        return TYPE.FEUR25v2;
      case TYPE_KBEOP:
        return TYPE.KBEOP;
      case TYPE_NAVIGUEOX:
        return TYPE.NAVIGUEOX;
      case TYPE_KB:
        return TYPE.KB;
      default:
        return TYPE.UNKNOWN;
    }
  }

  /**
   * Static counterpart of getTypeAsByte: evalType(TYPE.KB) gives 0x09 and UNKNOWN gives 0x00; a
   * null type throws NullPointerException.
   */
  public static byte evalType(TYPE type) {
      byte t = 0x00;
      switch (type) {
      case FEUR12:  t = TYPE_FEUR12;           break;
      case BALISE:  t = TYPE_BALISE;           break;
      case BALISESOLAIRE:  t = TYPE_BALISESOLAIRE;           break;
      case NAVIKEA: t = TYPE_NAVIKEA;          break;
      case FEUR25:  t = TYPE_FEUR25;           break;
      case FEUR25v2: t = TYPE_FEUR25v2;        break;
      case KBEOP:   t = TYPE_KBEOP;            break;
      case NAVIGUEOX:  t = TYPE_NAVIGUEOX;     break;
      case KB: t = TYPE_KB;                    break;
      case UNKNOWN: t = 0x00;                  break;
      }
      return t;
  }
  
  /**
   * Exact, case-sensitive name match; any other text, including "UNKNOWN", falls through to
   * UNKOWN.
   */
  public static Generation parseGeneration(final String aGeneration) {
    if (aGeneration.equals(Generation.EO36V1.toString()))
      return Generation.EO36V1;
    else if (aGeneration.equals(Generation.EO36V2.toString()))
      return Generation.EO36V2;
    else if (aGeneration.equals(Generation.EO36V3.toString()))
      return Generation.EO36V3;
    else if (aGeneration.equals(Generation.EOPLUS.toString()))
      return Generation.EOPLUS;
    else if (aGeneration.equals(Generation.NAVIGUEOX.toString()))
      return Generation.NAVIGUEOX;
    else
      return Generation.UNKOWN;
  }

  @Override
  public boolean equals(Object object) {
    if (object == null)
      return false;
    // Requires the exact same class, so a subclass instance never equals a PojoCarte with the same
    // Id.
    if (getClass() != object.getClass())
      return false;
    PojoCarte carte = (PojoCarte) object;
    // Only Id is compared, so RSSI, type and other fields may differ; a null Id here throws
    // NullPointerException.
    if (!this.Id.equals(carte.Id))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same Id field that equals compares, keeping the two consistent.
    return Id.hashCode();
  }

public Optional<MyMovEOBeacon> getMymoveo() {
    return mymoveo;
}

public void setMymoveo(Optional<MyMovEOBeacon> mymoveo) {
    this.mymoveo = mymoveo;
}

@Override
public int compareTo(PojoCarte another) {
    // Returns 0 for every pair, so a stable sort such as Collections.sort keeps the existing
    // order.
    return 0;
}


}
