/*
 * Loads a device's parameter sheet (Fiche) from XML resources chosen by generation, type and
 * version, and reads, writes, resets and exports its parameter values by key. Setting values from
 * a name-to-text map assumes Fiche.Parameters and Fiche.Signature line up by index: Parameters[i]
 * is the value for descriptor Signature[i], and getDisplayParametre relies on the same pairing. A
 * BitField packs several named flags into a byte array, with flag j in byte j/8 at bit j%8.
 * markAllDone copies each current Value into its old value, which resetValue restores and
 * hasChanged compares against. Rights come from each descriptor's default levels, which preference
 * entries under a RegParameter's registry sub key can override, and VISIBLESI conditions are
 * evaluated by checkRelational against the sheet's current values.
 */
package fr.zenbefen.blueeo.services.fiche;

import android.util.Log;
import android.util.Xml;

import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.eop.MyMovEOName;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.PojoCarte.Generation;
import fr.zenbefen.blueeo.domain.eop.PojoCarte.TYPE;
import fr.zenbefen.blueeo.domain.eop.descriptors.AbstractDescriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.DescriptorBoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.AbstractRange;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.BitField;
import fr.zenbefen.blueeo.domain.eop.parametres.BoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.Date;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeShort;
import fr.zenbefen.blueeo.domain.eop.parametres.SingleParametre;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.licence.registry.RegParameter;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.licence.registry.SharedPreferencesManager;
import fr.zenbefen.blueeo.services.model.DisplayableParametre;
import fr.zenbefen.blueeo.services.utils.ELUtils;
import fr.zenbefen.blueeo.services.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang.math.NumberUtils;
import org.xmlpull.v1.XmlSerializer;

public class FicheManager {

	/**
	 * Resource names are built as prefix + code + suffix: getFicheForVersion uses "Fiche" plus the
	 * hex of four version bytes, and getFicheForEO36 uses "Profil" plus a profile code such as
	 * "2C".
	 */
	private static String FICHE_PREFIX = "Fiche";
	private static String PROFIL_PREFIX = "Profil";
	private static String FICHE_SUFFIX = ".xml";

	/**
	 * Log tag for the warnings and info messages below; setValue(Parametre, ...) logs under its
	 * own literal tag instead.
	 */
	private static final String TAG = FicheManager.class.getCanonicalName();

	public FicheManager() {
		super();
	}

	/**
	 * The file name gets ".eop" for EOPLUS cards and ".m" plus the sheet version for every other
	 * generation, so version 3 gives "name.m3". The document is a Template element carrying
	 * generation, type and version attributes, with one Parametre element per key from
	 * getAllValues. Elements follow HashMap iteration order, not the order of the sheet.
	 */
	public static void export(PojoCarte carte, File dir, String file) throws IllegalArgumentException, IllegalStateException, IOException {
		File fich;
		if(carte.generation == PojoCarte.Generation.EOPLUS) {
			fich = new File(dir, file + ".eop");
		} else {
			fich = new File(dir, file + ".m" + Integer.toString(carte.Fiche.getVersion()));
		}
		Map<String, String> valeurs = getAllValues(carte.Fiche);
		Set<String> keys = valeurs.keySet();


		// Opening the stream first creates or truncates the target file, even if serialization
		// then throws; the finally block still closes it.
		FileOutputStream fOut = new FileOutputStream(fich);
		try {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		// The XML is built in memory and written to the file in a single write once the document
		// is complete.
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "Template");
		serializer.attribute(null, "generation", carte.generation.toString());
		serializer.attribute(null, "type", carte.Type.toString());
		serializer.attribute(null, "version", Integer.toString(carte.Fiche.getVersion()));
		for(String key : keys) {
			serializer.startTag(null, "Parametre");
			serializer.attribute(null, "key", key);
			serializer.text(valeurs.get(key));
			serializer.endTag(null, "Parametre");
		}
		serializer.endTag(null, "Template");
		serializer.endDocument();
		serializer.flush();

		// Every key and text value was produced by getAllValues, so bit flags appear as
		// "true"/"false" and audio entries as "id¤name".
		fOut.write(writer.toString().getBytes());
		} finally {
			fOut.close();
		}
	}

	/**
	 * Maps a generation name and type text to an EO36 profile code, for example EO36V2 with BALISE
	 * gives "2C", and EO36V1 shares "10" between FEUR12 and FEUR25. EOPLUS and NAVIGUEOX instead
	 * parse version as a decimal int and load the versioned sheet, and Integer.parseInt throws on
	 * non-numeric text there. Any other combination returns null.
	 */
	public static Fiche getFicheForJournal(String generation, String type, String version) {
		TYPE typeObj = PojoCarte.parseType(type);
		if(Generation.EO36V1.toString().equals(generation) && TYPE.BALISE.equals(typeObj)) {
			return getFicheForEO36("20");
		} else if(Generation.EO36V1.toString().equals(generation) && (TYPE.FEUR12.equals(typeObj) || TYPE.FEUR25.equals(typeObj))) {
			return getFicheForEO36("10");
		} else if(Generation.EO36V2.toString().equals(generation) && TYPE.FEUR12.equals(typeObj)) {
			return getFicheForEO36("14");
		} else if(Generation.EO36V2.toString().equals(generation) && TYPE.FEUR25.equals(typeObj)) {
			return getFicheForEO36("18");
		} else if(Generation.EO36V2.toString().equals(generation) && TYPE.BALISE.equals(typeObj)) {
			return getFicheForEO36("2C");
		} else if(Generation.EO36V2.toString().equals(generation) && TYPE.KB.equals(typeObj)) {
			return getFicheForEO36("30");
		} else if(Generation.EO36V3.toString().equals(generation) && TYPE.FEUR12.equals(typeObj)) {
			return getFicheForEO36("24");
		} else if(Generation.EO36V3.toString().equals(generation) && TYPE.FEUR25.equals(typeObj)) {
			return getFicheForEO36("28");
		} else if(Generation.EOPLUS.toString().equals(generation) || Generation.NAVIGUEOX.toString().equals(generation)) {
			return getFicheForVersion(Integer.parseInt(version));
		}

		return null;
	}

	/**
	 * créé une fiche d'une certaine version
	 * 
	 * @param version
	 * @return
	 */
	public static Fiche getFicheForVersion(int version) {
		// The byte overload accepts only a four-byte array; the bytes produced here are both the
		// resource name and the Fiche number.
		byte[] bytes = BytesTools.toBytes(version);
		return getFicheForVersion(bytes);
	}

	/**
	 * créé une fiche d'une certaine version recu en bytes
	 * 
	 * @param version
	 * @return
	 */
	public static Fiche getFicheForVersion(byte[] version) {
		// A null or empty array logs and returns null. Any length other than four logs the bytes
		// in dotted signed decimal, e.g. {1, -2} gives "1.-2", and returns null.
		if(version != null && version.length != 0) {
			if(version.length != 4) {
				String versionStr = Byte.toString(version[0]);
				for(int i=1; i<version.length; i++) {
					versionStr = versionStr + "." + version[i];
				}
				Log.w(TAG, "Version Fiche invalide : " + versionStr);
				return null;
			}
			// Dashes are stripped from the hex text before the resource name Fiche<hex>.xml is
			// built.
			String hex = BondingTools.bytesToHex(version);

			hex = hex.replaceAll("-", "");

			String filename = FICHE_PREFIX + hex + FICHE_SUFFIX;
			FicheXMLParser parser = new FicheXMLParser();
			// The Fiche is numbered from the same four bytes; only its Signature is filled here,
			// and setValues later creates the matching Parameters.
			Fiche fiche = new Fiche(BytesTools.toInt32(version));
			fiche.Signature = parser.parse(filename);

			return fiche;
		} 
		Log.i(TAG, "Version Fiche Vide");
		return null;
	}

	/**
	 * créé une fiche d'une certaine version
	 * 
	 * @param version
	 * @return
	 */
	public static Fiche getFicheForEO36(String version) {
		// Codes are parsed as decimal, so "14" gives version 14 and "30" gives 30, while "2C" is
		// special-cased to 21. A code that is neither leaves the version at 0 after logging, but
		// the profile file is still parsed.
		String filename = PROFIL_PREFIX + version + FICHE_SUFFIX;
		int iversion = 0;
		try {
			if("2C".equalsIgnoreCase(version)) {
				iversion = 21;
			} else {
				iversion = Integer.parseInt(version);
			}
		} catch(Exception e) {
			Log.w(TAG, "Version impossible à analyser", e);
		}

		ProfilXMLParser parser = new ProfilXMLParser();
		Fiche fiche = new Fiche(iversion);
		fiche.Signature = parser.parse(filename);

		return fiche;
	}

	/**
	 * A read-only lookup: setValue with a null value neither writes the parameter nor sets
	 * hasChanged.
	 */
	public static Parametre getParam(String key, Fiche fiche) {
		return setValue(key, fiche, null);
	}

	/**
	 * Set la valeur d un parametre et retourne le paramètre correspondant
	 * 
	 * @param key
	 * @param fiche
	 * @param value
	 * @return
	 */
	public static Parametre setValue(String key, Fiche fiche, Object value) {
		// Scans Parameters in order and stops at the first match. A BitField matches when any of
		// its flag names equals the key, exactly and case-sensitively; every other parameter is
		// cast to SingleParametre and matched on its name. hasChanged only ever turns true here,
		// and only for a non-null value. Returns the matched parameter, or null when no name
		// matches.
		if(value != null) {
			Log.v(TAG, "test " + value);
		}
		Parametre result = null;

		for (Parametre parametre : fiche.Parameters) {
			if(parametre instanceof BitField) {
				BitField bitfield = (BitField)parametre;			
				// Testing result in the loop condition stops the scan at the first matching flag
				// name.
				for(int i=0; result == null && i<bitfield.getNoms().length; i++) {

					if(bitfield.getNoms()[i].equals(key)) {	
						fiche.hasChanged = fiche.hasChanged || value != null;
						FicheManager.setValue(bitfield, key, value);
						result = bitfield;
					}
				}
				if(result != null)
					break;

			} else {
				// Every non-BitField parameter must be a SingleParametre, otherwise this cast
				// throws ClassCastException.
				SingleParametre sparametre = (SingleParametre)parametre;
				if(sparametre.getNom().equals(key)) {

					fiche.hasChanged = fiche.hasChanged || value != null;
					FicheManager.setValue(sparametre, key, value);
					result = sparametre;
					break;
				}
			}

		}

		return result;
	}

	/**
	 * Keys have the form "mymoveonomN" for a label or "mymoveolgN" for a language, with N counted
	 * from 1. Any key not starting with "mymoveonom" is treated as a language key, and its number
	 * is read from character 9 on. An unparsable number becomes 0, so get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public static void setyMovEOValue(String pKey, MyMovEOBeacon val, @NonNull Object pValue) {
		boolean lvNom;
		int i;

		// Explicit guard in addition to Lombok's @NonNull, so null always fails with the message
		// "pValue".
		if (pValue == null) {
			throw new NullPointerException("pValue");
		}

		// Pads the list up to six entries, so N from 1 to 6 addresses an existing slot even on a
		// beacon that had no names.
		while (val.getNoms().size() <= 5) {
			val.getNoms().add(new MyMovEOName());
		}

		lvNom = pKey.startsWith("mymoveonom");
		if (lvNom)
		{
			i = NumberUtils.toInt(pKey.substring(10), 0);
		}
		else
		{
			i = NumberUtils.toInt(pKey.substring(9), 0);
		}

		if (lvNom)
			val.getNoms().get(i - 1).setLibelle(pValue.toString());
		else
			val.getNoms().get(i - 1).setLangue(pValue.toString());
	}

	/**
	 * Flattens the sheet into name-to-text pairs. Each BitField flag becomes "true"/"false"
	 * through ParametreDataMapper. Byte and short ranges are shown unsigned, so byte -1 gives
	 * "255" and short -2 gives "65534", while int ranges keep their sign. A parameter of a type
	 * not handled keeps "Unknown". A repeated name overwrites the earlier entry.
	 */
	public static Map<String, String> getAllValues(Fiche fiche) {
		Map<String, String> result = new HashMap<String, String>();
		// The mapper is built from the application instance on every call; only its getValue is
		// used, for flag values.
		ParametreDataMapper mapper = new ParametreDataMapper(AbstractApplication.getInstance());
		for (Parametre parametre : fiche.Parameters) {
			if(parametre instanceof BitField) {
				BitField bitfield = (BitField)parametre;
				for(int k=0; k<bitfield.getNoms().length; k++) {
					// getValue must return a Boolean for each flag name, or the cast throws.
					result.put(bitfield.getNoms()[k], Boolean.toString((Boolean)mapper.getValue(parametre, bitfield.getNoms()[k])));
				}
			} else {
				SingleParametre sparametre = (SingleParametre)parametre;
				String nom = sparametre.getNom();
				String val = "Unknown";
				// Branches are tried in this order, so a parameter that is an instance of several
				// listed types takes the first branch it matches.
				if(parametre instanceof InfinitRangeByte) {
					int v = ((InfinitRangeByte)parametre).Value;
					if(v < 0) 
						v += 256;
					val = Integer.toString(v);
				} else if(parametre instanceof InfinitRangeInt) {
					val = Integer.toString(((InfinitRangeInt)parametre).Value);
				} else if(parametre instanceof RangeInt) {
					val = Integer.toString(((RangeInt)parametre).Value);
				} else if(parametre instanceof RangeShort) {
					int v = ((RangeShort)parametre).Value;
					if(v < 0) 
						v += 65536;
					val = Integer.toString(v);
				} else if(parametre instanceof RangeByte) {
					int v = ((RangeByte)parametre).Value;
					if(v < 0) 
						v += 256;
					val = Integer.toString(v);
				} else if(parametre instanceof Chaine) {
					val = ((Chaine)parametre).Value;
				} else if(parametre instanceof Audio) {
					Audio audioparam = (Audio)parametre;
					// The "¤" separator matches the one setValues splits on, so an exported audio
					// entry round-trips to the same id and name.
					val = audioparam.Value.getAudioID() + "¤" +  audioparam.Value.getName();
				} else if(parametre instanceof BoolValue) {
					val = Boolean.toString(((BoolValue)parametre).Value);
				} else if(parametre instanceof Date) {
					val = Long.toString(((Date)parametre).Value);
				}

				// NUL characters, such as padding in fixed-length strings, are removed so they do
				// not reach the exported XML.
				result.put(nom, val.replaceAll("\0", ""));
			}

		}

		return result;
	}

	/**
	 * Matches names case-insensitively. For a DescriptorBoolValue a new Descriptor is built for
	 * the k-th flag from ClassOf[k] and the k-th entries of the label, modifiable and visible
	 * lists, which must therefore be parallel to ClassOf. A single descriptor is returned as the
	 * stored object, so changes to it alter the sheet's signature. Returns null when nothing
	 * matches.
	 */
	public static Descriptor getDescriptor(String key, Fiche fiche) {
		Descriptor result = null;

		for (AbstractDescriptor desc : fiche.Signature) {
			if(desc instanceof DescriptorBoolValue) {
				DescriptorBoolValue descBool = (DescriptorBoolValue)desc;
				for(int k=0; k<descBool.ClassOf.size(); k++) {
					if(descBool.ClassOf.get(k).getNom().equalsIgnoreCase(key)) {
						result = new Descriptor();
						result.setClassOf(descBool.ClassOf.get(k));
						result.setDefaultLibelle((String)descBool.getDefaultLibelle().get(k));
						result.setDefaultModifiable((String)descBool.getDefaultModifiable().get(k));
						result.setDefaultVisible((String)descBool.getDefaultVisible().get(k));
						return result;
					}
				}
			} else {
				Descriptor descSingle = (Descriptor)desc;
				if(descSingle.getClassOf().getNom().equalsIgnoreCase(key)) {
					result = descSingle;
					break;
				}
			}

		}

		return result;
	}

	/**
	 * Walks Parameters with a counter i and reads Signature[i] as its descriptor, so both lists
	 * must be in the same order. For a BitField the key is matched case-insensitively against the
	 * descriptor's ClassOf names, not the BitField's own names. Returns null when no descriptor
	 * matches.
	 */
	public static DisplayableParametre getDisplayParametre(String key, Fiche fiche) {
		Parametre param = null;
		AbstractDescriptor desc = null;
		int i = 0;
		for (Parametre parametre : fiche.Parameters) {
			if(parametre instanceof BitField) {
				// Signature[i] must be a DescriptorBoolValue whenever Parameters[i] is a BitField,
				// otherwise this cast throws.
				DescriptorBoolValue descBool = (DescriptorBoolValue)fiche.Signature.get(i);

				boolean found = false;
				for(int k=0; k<descBool.ClassOf.size(); k++) {
					if(descBool.ClassOf.get(k).getNom().equalsIgnoreCase(key)) {
						Descriptor descFound = new Descriptor();
						descFound.setClassOf(descBool.ClassOf.get(k));
						descFound.setDefaultLibelle((String)descBool.getDefaultLibelle().get(k));
						descFound.setDefaultModifiable((String)descBool.getDefaultModifiable().get(k));
						descFound.setDefaultVisible((String)descBool.getDefaultVisible().get(k));
						desc = descFound;
						param = fiche.Parameters.get(i);
						found = true;
						break;
					}
				}
				if(found)
					break;
			} else {
				SingleParametre sparam = (SingleParametre)parametre;
				if(sparam.getNom().equalsIgnoreCase(key)) {
					desc = fiche.Signature.get(i);
					param = parametre;
					break;
				}
			}

			// The counter is advanced only after a non-matching entry; the breaks above exit
			// before it moves, so i still indexes the matched pair.
			i++;
		}

		if(desc == null) {
			return null;
		}

		DisplayableParametre result = new DisplayableParametre(desc, param, null, key);
		// Range parameters get their unit as a display suffix, e.g. Unit "s" gives " s".
		if(param instanceof AbstractRange) {
			result.Suffix = " " + ((AbstractRange)param).Unit;
		}

		return result;
	}

	/**
	 * Without a user no rights are checked, and every descriptor whose name is present in values
	 * is written.
	 */
	public static void setValues(PojoCarte cart, Map<String, String> values) {
		setValues(cart, values, null);
	}

	/**
	 * Rebuilds parameter values from text, for example as read back from an exported file, walking
	 * Signature in order. An existing Parameters[i] is updated; if the list is shorter, a new
	 * parameter is created and appended. A key missing from values keeps the current value for
	 * numeric types, but resets strings and audio to the descriptor default. With a user, a flag
	 * or descriptor is skipped unless canSee, canUpdate and canBulkUpdate all allow it.
	 */
	public static void setValues(PojoCarte cart, Map<String, String> values, Utilisateur user) {

		List<AbstractDescriptor> sign = cart.Fiche.Signature;

		for(int i=0; i<sign.size(); i++) {
			AbstractDescriptor desc = sign.get(i);

			if(desc instanceof DescriptorBoolValue) {
				DescriptorBoolValue descBool = (DescriptorBoolValue)desc;

				String[] bits = new String[descBool.getDefaultLibelle().size()];
				// One byte per eight flags, rounded up: 10 flags give (10+7)/8 = 2 bytes, by
				// integer division before Math.floor.
				byte[] collector = new byte[(int)Math.floor((descBool.getDefaultLibelle().size()+7)/8)];
				BitField boolvalues;
				boolean creation;
				if(cart.Fiche.Parameters.size() > i) {
					boolvalues = (BitField)cart.Fiche.Parameters.get(i);
					creation = false;
					// An existing bit field is copied so flags are changed in a fresh array, which
					// replaces Value only after the loop.
					collector = new byte[boolvalues.Value.length];
					for(int k=0; k<collector.length; k++) {
						collector[k] = boolvalues.Value[k];
					}
				} else {
					// bits is still empty at this point; its names are filled in the loop below,
					// after the BitField is built.
					boolvalues = new BitField(bits, collector);
					creation = true;
				}

				for(int j=0; j<descBool.ClassOf.size(); j++) {
					BoolValue bool = descBool.ClassOf.get(j);
					bits[j] = bool.getNom();
					if(user != null) {
						// Rights are checked per flag; a flag with no display descriptor, or
						// without all three rights, is skipped while the other flags are still
						// processed.
						DisplayableParametre param = FicheManager.getDisplayParametre(bits[j], cart.Fiche);
						if(param == null) {
							continue;
						}

						RegParameter reg = LicenceManager.getRegFicheFor(cart, param.getKey());
						param.setRegParameter(reg);
						if(reg != null) {
							param.Regex = reg.regex;
						}
						if(!FicheManager.canSee(param, user, cart) || !FicheManager.canUpdate(param, user, cart) || !FicheManager.canBulkUpdate(param, user, cart)) {
							continue;
						}
					}
					// A null or empty text leaves the bit as it was.
					String val = values.get(bool.getNom());
					if(!StringUtils.isNullOrEmpty(val)) {
						int v = 0;
						boolean found = false;
						try {
							// Integer text is tried first, so "0" clears and "2" sets. Anything
							// else goes through Boolean.parseBoolean, so only "true" in any case
							// sets the bit and words such as "yes" clear it.
							v = Integer.parseInt(val);
							found = true;
						} catch(Exception e) {
							//Nothing
						}
						if(!found) {
							try {
								v = Boolean.valueOf(Boolean.parseBoolean(val)) ? 1 : 0;

							} catch(Exception e) {
								//Nothing
							}
						}

						// Flag j lives in byte j/8 at bit j%8: j = 10 gives byte 1 and mask 1<<2 =
						// 4.
						int index = (int)Math.floor(j/8);
						int bitpos = 1 << (j-index*8); 

						if(v == 0) {
							collector[index] &= ~bitpos; 
						} else {
							collector[index] |= bitpos; 
						} 

					}
				}

				boolvalues.Value = collector;

				if(creation) {
					cart.Fiche.Parameters.add(boolvalues);
				}
			} else {
				Descriptor descSingle = (Descriptor)desc;
				boolean creation = false;
				SingleParametre param = null;
				if(cart.Fiche.Parameters.size() > i) {
					param = (SingleParametre)cart.Fiche.Parameters.get(i);
				} else {
					creation = true;
				}

				if(user != null) {
					// For a single descriptor a failed right check skips the whole descriptor, so
					// neither an update nor a creation happens for it.
					DisplayableParametre displayParam = FicheManager.getDisplayParametre(descSingle.getClassOf().getNom(), cart.Fiche);
					RegParameter reg = LicenceManager.getRegFicheFor(cart, displayParam.getKey());
					displayParam.setRegParameter(reg);
					if(reg != null) {
						displayParam.Regex = reg.regex;
					}
					if(!FicheManager.canSee(displayParam, user, cart) || !FicheManager.canUpdate(displayParam, user, cart) || !FicheManager.canBulkUpdate(displayParam, user, cart)) {
						continue;
					}
				}

				if(descSingle.getClassOf() instanceof Chaine) {
					Chaine classOfParam = (Chaine)descSingle.getClassOf();
					if(param == null) {
						// containsKey is used, so a key present with an empty string stores the
						// empty string rather than the default.
						param = new Chaine(classOfParam.getNom(), values.containsKey(classOfParam.getNom()) ? values.get(classOfParam.getNom()) : classOfParam.Value, classOfParam.getMaxLen());
					} else {
						((Chaine)param).Value = values.containsKey(classOfParam.getNom()) ? values.get(classOfParam.getNom()) : classOfParam.Value;
					}
				} else if(descSingle.getClassOf() instanceof InfinitRangeByte) {
					InfinitRangeByte classOfParam = (InfinitRangeByte)descSingle.getClassOf();
					byte val = 0;
					try {
						// Without a text value, the existing parameter's value is kept, falling
						// back to the descriptor default when there is no parameter yet.
						byte current = classOfParam.Value;
						if(param != null) {
							current = ((InfinitRangeByte)param).Value;
						}
						val = BytesTools.parseByte(values.containsKey(classOfParam.getNom()) ? values.get(classOfParam.getNom()) : Byte.valueOf(current));

						// infinitValue is stored as given; any other value is clamped to [min,
						// max] in unsigned space when the range is unsigned, with a negative max
						// widened by 256, e.g. stored -1 gives 255.
						if(val != classOfParam.infinitValue) {
							int max = classOfParam.getMax();
							if(max < 0) {
								max += 256;
							}

							val = BytesTools.parseByte(Math.min(val < 0 && !classOfParam.isSigned() ? val + 256 : val, max));
							int min = classOfParam.getMin();
							if(min < 0 && !classOfParam.isSigned()) {
								min += 256;
							}

							val = BytesTools.parseByte(Math.max(val < 0 && !classOfParam.isSigned() ? val + 256 : val, min));
						}
					} catch(Exception e) {
						//Nothing
					}
					if(param == null) {
						param = new InfinitRangeByte(classOfParam.getNom(), val, classOfParam.getMin(), classOfParam.getMax());
					} else {
						((InfinitRangeByte)param).Value = val;
					}
				} else if(descSingle.getClassOf() instanceof InfinitRangeInt) {
					InfinitRangeInt classOfParam = (InfinitRangeInt)descSingle.getClassOf();
					int val = 0;
					try {
						int current = classOfParam.Value;
						if(param != null) {
							current = ((InfinitRangeInt)param).Value;
						}
						val = BytesTools.parseint(values.containsKey(classOfParam.getNom()) ? values.get(classOfParam.getNom()) : Integer.valueOf(current));
					} catch(Exception e) {
						//Nothing
					}

					// Signed clamp that lets infinitValue through: with min 0 and max 100, "150"
					// is stored as 100.
					if(val != classOfParam.infinitValue) {
						val = Math.max(Math.min(val, classOfParam.getMax()), classOfParam.getMin());
					}
					if(param == null) {
						param = new InfinitRangeInt(classOfParam.getNom(), val, classOfParam.getMin(), classOfParam.getMax());
					} else {
						((InfinitRangeInt)param).Value = val;
					}
				} else if(descSingle.getClassOf() instanceof RangeInt) {
					RangeInt classOfParam = (RangeInt)descSingle.getClassOf();
					int val = 0;
					try {
						int current = classOfParam.Value;
						if(param != null) {
							current = ((RangeInt)param).Value;
						}
						val = BytesTools.parseint(values.containsKey(classOfParam.getNom()) ? values.get(classOfParam.getNom()) : Integer.valueOf(current));
					} catch(Exception e) {
						//Nothing
					}

					// RangeInt is always clamped, so a parse failure stores 0 raised to the min,
					// e.g. min 5 gives 5.
					val = Math.max(Math.min(val, classOfParam.getMax()), classOfParam.getMin());
					if(param == null) {
						param = new RangeInt(classOfParam.getNom(), val, classOfParam.getMin(), classOfParam.getMax());
					} else {
						((RangeInt)param).Value = val;
					}
				} else if(descSingle.getClassOf() instanceof RangeByte) {
					RangeByte classOfParam = (RangeByte)descSingle.getClassOf();
					int val = 0;
					try {
						byte current = classOfParam.Value;
						if(param != null) {
							current = ((RangeByte)param).Value;
						}
						val = BytesTools.parseByte(values.containsKey(classOfParam.getNom()) ? values.get(classOfParam.getNom()) : Byte.valueOf(current));
					} catch(Exception e) {
						//Nothing
					}

					// Clamping is done in 0..255 for unsigned ranges: a negative byte or max is
					// widened by 256, the value is capped at max, converted back with
					// BytesTools.parseByte, widened again and raised to min. E.g. an unsigned max
					// stored as -56 (200) caps a value of -6 (250) at 200.
					if(val < 0 && !classOfParam.isSigned()) {
						val += 256;
					}
					int max = classOfParam.getMax();
					if(max < 0) {
						max += 256;
					}
					val = BytesTools.parseByte(Math.min(val, max));
					if(val < 0 && !classOfParam.isSigned()) {
						val += 256;
					}
					int min = classOfParam.getMin();
					if(min < 0 && !classOfParam.isSigned()) {
						min += 256;
					}
					val = BytesTools.parseByte(Math.max(val, min));
					if(param == null) {
						param = new RangeByte(classOfParam.getNom(), (byte)val, classOfParam.getMin(), classOfParam.getMax());
					} else {
						((RangeByte)param).Value = (byte)val;
					}
				} else if(descSingle.getClassOf() instanceof RangeShort) {
					RangeShort classOfParam = (RangeShort)descSingle.getClassOf();
					short val = 0;
					try {
						short current = classOfParam.Value;
						if(param != null) {
							current = ((RangeShort)param).Value;
						}
						val = BytesTools.parseshort(values.containsKey(classOfParam.getNom()) ? values.get(classOfParam.getNom()) : Short.valueOf(current));
					} catch(Exception e) {
						//Nothing
					}

					// Same unsigned clamping as for bytes, but over 0..65535, with negative shorts
					// widened by 65536.
					int max = classOfParam.getMax();
					if(max < 0) {
						max += 65536;
					}
					val = BytesTools.parseshort(Math.min(val < 0 && !classOfParam.isSigned() ? val + 65536 : val, max));
					int min = classOfParam.getMin();
					if(min < 0 && !classOfParam.isSigned()) {
						min += 65536;
					}
					val = BytesTools.parseshort(Math.max(val < 0 && !classOfParam.isSigned() ? val + 65536 : val, min));
					if(param == null) {
						param = new RangeShort(classOfParam.getNom(), val, classOfParam.getMin(), classOfParam.getMax());
					} else {
						((RangeShort)param).Value = val;
					}
				} else if(descSingle.getClassOf() instanceof Audio) {
					Audio classOfParam = (Audio)descSingle.getClassOf();
					AudioFile file;
					int id = classOfParam.Value.getAudioID();
					String name = classOfParam.Value.getName();
					// Text "id¤name" is split at the first "¤" when it is not the first character,
					// so "12¤Bip" gives id 12 and name "Bip". Without a usable separator the whole
					// text is the name and the id stays at the descriptor default; a bad id parses
					// to 0.
					if(values.containsKey(classOfParam.getNom())) {
						name = values.get(classOfParam.getNom());
						if(name.indexOf("¤") > 0) {
							id = StringUtils.parseInt(name.substring(0, name.indexOf("¤")), 0);
							name = name.substring(name.indexOf("¤")+1, name.length());
						}
					}
					file = new AudioFile(id, name);
					if(param == null) {
						param = new Audio(classOfParam.getNom(), file);
					} else {
						((Audio)param).Value = file;
					}
				} else if(descSingle.getClassOf() instanceof Date) {
					Date classOfParam = (Date)descSingle.getClassOf();
					// Non-numeric text makes Long.parseLong throw, leaving val at 0, and 0 is what
					// gets stored.
					long val = 0;
					try {
						// The value is read back as the long getAllValues writes. The current
						// parameter's value is not consulted, only the descriptor default.
						long current = classOfParam.Value;
						val = values.containsKey(classOfParam.getNom()) ? Long.parseLong(values.get(classOfParam.getNom())) : current;
					} catch(Exception e) {
						//Nothing
					}
					if(param == null) {
						param = new Date(classOfParam.getNom(), val);
					} else {
						((Date)param).Value = val;
					}
				}

				// New parameters are appended at the end of Parameters, after the existing ones.
				if(creation) {
					cart.Fiche.Parameters.add(param);
				}

			}
		}

	}

	/**
	 * Reinitialise la valeur d un parametre
	 * 
	 * @param key
	 * @param fiche
	 * @return
	 */
	public static Parametre resetValue(String key, Fiche fiche) {

		// Same lookup rules as setValue, but hasChanged is set to true on any match, even when the
		// restored value equals the current one.
		Parametre result = null;

		for (Parametre parametre : fiche.Parameters) {
			if(parametre instanceof BitField) {
				BitField bitfield = (BitField)parametre;			
				for(int i=0; result == null && i<bitfield.getNoms().length; i++) {

					if(bitfield.getNoms()[i].equals(key)) {	
						fiche.hasChanged = true;
						FicheManager.resetValue(bitfield, key);
						result = bitfield;
					}
				}
				if(result != null)
					break;

			} else {
				SingleParametre sparametre = (SingleParametre)parametre;
				if(sparametre.getNom().equals(key)) {

					fiche.hasChanged = true;
					FicheManager.resetValue(sparametre, key);
					result = sparametre;
					break;
				}
			}

		}

		return result;
	}

	/**
	 * Reinitialise la valeur d un parametre
	 * 
	 * @param parametre
	 * @param key
	 */
	public static void resetValue(Parametre parametre, String key) {
		// Restores the old value saved by markAllDone or setOldValue. For a BitField only the bit
		// for key is restored and the other flags keep their current state. Types not listed here
		// are left unchanged.
		if(parametre instanceof AbstractRange) {
			if(parametre instanceof InfinitRangeByte) {
				((InfinitRangeByte)parametre).Value = ((InfinitRangeByte)parametre).getOldValue();
			} else if(parametre instanceof InfinitRangeInt) {
				((InfinitRangeInt)parametre).Value = ((InfinitRangeInt)parametre).getOldValue();				
			} else if(parametre instanceof RangeInt) {
				((RangeInt)parametre).Value = ((RangeInt)parametre).getOldValue();				
			} else if(parametre instanceof RangeShort) {
				((RangeShort)parametre).Value = ((RangeShort)parametre).getOldValue();				
			} else if(parametre instanceof RangeByte) {
				((RangeByte)parametre).Value = ((RangeByte)parametre).getOldValue();				
			} 
		} else if(parametre instanceof Chaine) {
			((Chaine)parametre).Value = ((Chaine)parametre).getOldValue();
		} else if(parametre instanceof BoolValue) {
			((BoolValue)parametre).Value = ((BoolValue)parametre).getOldValue();
		} else if(parametre instanceof Audio) {
			((Audio)parametre).Value = ((Audio)parametre).getOldValue();
		} else if(parametre instanceof BitField) {
			BitField bitfield = (BitField)parametre;
			// The array is copied before the bit is changed, so the previous Value array is never
			// written by this method.
			byte[] copy = new byte[bitfield.Value.length];
			for(int i=0; i<copy.length; i++) {
				copy[i] = bitfield.Value[i];
			}
			bitfield.Value = copy;

			int index = 0;
			while(index < bitfield.getNoms().length && !bitfield.getNoms()[index].equals(key)) {
				index++;
			}

			// Flag index 9 gives byte 1 and mask 1<<1 = 2; the bit is read from the old array and
			// written into the copy.
			int byteIndex = (int)Math.floor(index/8);
			short codedbits = BytesTools.parseshort(bitfield.getOldValue()[byteIndex]);
			int bitpos = 1 << (index-byteIndex*8); 
			boolean bitValue = (codedbits & bitpos) > 0;
			if(!bitValue) {
				bitfield.Value[byteIndex] &= ~bitpos;
			} else {
				bitfield.Value[byteIndex] |= bitpos;
			}
		}
	}

	/**
	 * Set la valeur d un parametre
	 * 
	 * @param parametre
	 * @param key
	 * @param value
	 */
	public static void setValue(Parametre parametre, String key, Object value) {
		// A null value changes nothing, which is what makes getParam read-only. Plain ranges store
		// the parsed value without clamping. BoolValue, Audio and Date take a cast of value, so
		// value must already be a Boolean, an AudioFile or a Long.
		if(value != null) {
			Log.v("FICHEDATA", "SET " + key + " to value : " + value.toString());
			if(parametre instanceof AbstractRange) {
				if(parametre instanceof InfinitRangeByte) {
					((InfinitRangeByte)parametre).Value = BytesTools.parseByte(value);
					long val = ((InfinitRangeByte)parametre).Value;
					long max = ((InfinitRangeByte)parametre).getMax();
					// A value above max in unsigned byte space is replaced by infinitValue: max
					// 100 with a stored byte of -56 (200) stores infinitValue.
					if(val < 0) 
						val += 256;
					if(max < 0) 
						max += 256;
					if(val > max) {
						((InfinitRangeByte)parametre).Value = ((InfinitRangeByte)parametre).infinitValue;
					}
				} else if(parametre instanceof InfinitRangeInt) {
					((InfinitRangeInt)parametre).Value = BytesTools.parseint(value);
					long val = ((InfinitRangeInt)parametre).Value;
					long max = ((InfinitRangeInt)parametre).getMax();

					int signValue = val < 0? -1 : (val == 0 ? 0 : 1);
					int signMax = max < 0? -1 : (max == 0 ? 0 : 1);
					// Signed comparison; any value above max becomes infinitValue.
					if(((InfinitRangeInt)parametre).Value > ((InfinitRangeInt)parametre).getMax()) {
						((InfinitRangeInt)parametre).Value = ((InfinitRangeInt)parametre).infinitValue;
					}
				} else if(parametre instanceof RangeInt) {
					((RangeInt)parametre).Value = BytesTools.parseint(value);
				} else if(parametre instanceof RangeShort) {
					((RangeShort)parametre).Value = BytesTools.parseshort(value);
				} else if(parametre instanceof RangeByte) {
					((RangeByte)parametre).Value = BytesTools.parseByte(value);
				} 
			} else if(parametre instanceof Chaine) {
				((Chaine)parametre).Value = value.toString();
			} else if(parametre instanceof BoolValue) {
				((BoolValue)parametre).Value = (Boolean)value;
			} else if(parametre instanceof Audio) {
				((Audio)parametre).Value = (AudioFile)value;
			} else if(parametre instanceof Date) {
				((Date)parametre).Value = (Long)value;
			} else if(parametre instanceof BitField) {
				BitField bitfield = (BitField)parametre;			

				// Copies the array before changing a bit, so an array previously handed to
				// setOldValue is not written here.
				byte[] copy = new byte[bitfield.Value.length];
				for(int i=0; i<copy.length; i++) {
					copy[i] = bitfield.Value[i];
				}
				bitfield.Value = copy;

				int index = 0;
				while(index < bitfield.getNoms().length && !bitfield.getNoms()[index].equals(key)) {
					index++;
				}

				int byteIndex = (int)Math.floor(index/8);
				int bitpos = 1 << (index-byteIndex*8); 
				// An Integer sets the bit unless it is 0, and a Boolean sets it when true; any
				// other value type leaves the bits as they were, though Value is still replaced by
				// the copy.
				if(value instanceof Integer) {
					if(((Integer)value).intValue() == 0) {
						bitfield.Value[byteIndex] &= ~bitpos;
					} else {
						bitfield.Value[byteIndex] |= bitpos;   
					}
				} else if(value instanceof Boolean) {
					if(!(Boolean)value) {
						bitfield.Value[byteIndex] &= ~bitpos;
					} else {
						bitfield.Value[byteIndex] |= bitpos;   
					}
				}

			}
		}
	}

	/**
	 * 
	 * @param range
	 * @return max value of range, taking into account registry settings 
	 */
	public static long getMaxValue(AbstractRange range, Fiche fiche) {
		// The registry "MAX" entry holds alternatives separated by ";;". Each alternative is
		// either a bare expression, taken at once, or "condition::expression", taken when its
		// condition holds, and the first one taken wins. So "c::10;;20" gives 10 when c holds and
		// 20 otherwise. Without a match the registry imposes no cap beyond Integer.MAX_VALUE.
		long max = Integer.MAX_VALUE;
		long regMax = Integer.MAX_VALUE;

		RegParameter reg = range.getRegParameter(range.getNom());
		if(reg != null && reg.registry != null) {
			SharedPreferencesManager mgr = new SharedPreferencesManager(AbstractApplication.getInstance());
			mgr.SubKey = reg.registry;
			String maxStr = (String)mgr.Read("MAX");
			if(!StringUtils.isNullOrEmpty(maxStr)) {
				String[] values = maxStr.split(";;");
				for(int i=0; i<values.length; i++) {
					String[] limit = values[i].split("::");
					if(limit.length==1) {
						regMax = ELUtils.evalMath(values[i], fiche, AbstractApplication.getInstance());
						break;
					} else if(limit.length==2) {
						if(ELUtils.evalBool(limit[0], fiche, AbstractApplication.getInstance())) {
							regMax = ELUtils.evalMath(limit[1], fiche, AbstractApplication.getInstance());
							break;
						}
					}
				}
			}
		}

		// Type maxima are widened to unsigned before the smaller limit wins: byte -1 gives 255,
		// short -1 gives 65535, and int -1 gives 4294967295, which then loses to the
		// Integer.MAX_VALUE registry default.
		if(range instanceof RangeByte) {
			max = ((RangeByte)range).getMax();
			if(max < 0) {
				max += 256;
			}
		}

		if(range instanceof RangeShort) {
			max = ((RangeShort)range).getMax();
			if(max < 0) {
				max += 65536;
			}
		}

		if(range instanceof RangeInt) {
			max = ((RangeInt)range).getMax();
			if(max < 0) {
				max += 0x100000000L;
			}
		}
		return Math.min(regMax, max);
	}

	/**
	 * 
	 * @param range
	 * @return min value of range, taking into account registry settings 
	 */
	public static int getMinValue(AbstractRange range, Fiche fiche) {
		// The starting floor is 0 for unsigned ranges and Integer.MIN_VALUE for signed ones. The
		// registry "MIN" entry is one expression with no conditions. Type minima are used as
		// stored, without unsigned widening, and the larger limit wins: a byte min of 10 with a
		// registry MIN of 20 gives 20.
		int regMin = range.isSigned() ? Integer.MIN_VALUE : 0;
		int min = regMin;

		RegParameter reg = range.getRegParameter(range.getNom());
		if(reg != null && reg.registry != null) {
			SharedPreferencesManager mgr = new SharedPreferencesManager(AbstractApplication.getInstance());
			mgr.SubKey = reg.registry;
			String minstr = (String)mgr.Read("MIN");
			if(!StringUtils.isNullOrEmpty(minstr)) {
				regMin = ELUtils.evalMath(minstr, fiche, AbstractApplication.getInstance());
			}
		}

		if(range instanceof RangeByte) {
			min = ((RangeByte)range).getMin();
		}

		if(range instanceof RangeShort) {
			min = ((RangeShort)range).getMin();
		}

		if(range instanceof RangeInt) {
			min = ((RangeInt)range).getMin();
		}

		return Math.max(regMin, min);
	}

	/**
	 * Returns the sign of parameter value minus the text value. Only RangeShort and RangeByte
	 * widen an unsigned stored value before comparing; an InfinitRangeByte is compared as a signed
	 * byte. Unparsable text throws NumberFormatException to the caller, and a parameter type not
	 * listed yields 0, which counts as equal.
	 */
	private static int compare(Parametre parametre, String key, String value) {
		int result = 0;
		if(parametre instanceof InfinitRangeByte) {
			result = Byte.valueOf(((InfinitRangeByte)parametre).Value).compareTo(Byte.parseByte(value));
		} else if(parametre instanceof InfinitRangeInt) {
			result = Integer.valueOf(((InfinitRangeInt)parametre).Value).compareTo(Integer.parseInt(value));				
		} else if(parametre instanceof RangeInt) {
			result = Integer.valueOf(((RangeInt)parametre).Value).compareTo(Integer.parseInt(value));
		} else if(parametre instanceof RangeShort) {
			RangeShort shparam = ((RangeShort)parametre);
			Integer paramValue = Integer.valueOf(shparam.Value);
			Integer val = Integer.parseInt(value);
			if(!shparam.isSigned() && paramValue < 0) {
				paramValue += 0x10000;
			}
			result = paramValue.compareTo(val);
		} else if(parametre instanceof RangeByte) {
			RangeByte bparam = ((RangeByte)parametre);
			Integer paramValue = Integer.valueOf(bparam.Value);
			Integer val = Integer.parseInt(value);
			if(!bparam.isSigned() && paramValue < 0) {
				paramValue += 256;
			}
			result = paramValue.compareTo(val);
		} else if(parametre instanceof Chaine) {
			result = ((Chaine)parametre).Value.compareTo(value);
		} else if(parametre instanceof Audio) {
			Audio audioparam = (Audio)parametre;
			AudioFile audio = audioparam.Value;
			// An audio file with a non-empty path always compares as smaller; otherwise the
			// numeric audio ids are compared.
			if(audio.getPath() == null || audio.getPath().length() <= 0) {
				int audioId = Integer.valueOf(audioparam.Value.getAudioID());
				Integer id = Integer.parseInt(value);
				result = audioId > id ? 1 : (audioId == id ? 0 : -1); 
			} else {
				result = -1;
			}
		} else if(parametre instanceof BoolValue) {
			result = ((BoolValue)parametre).Value.compareTo(Boolean.parseBoolean(value));	
		} else if(parametre instanceof BitField) {
			BitField bitfield = (BitField)parametre;			

			int index = 0;
			while(index < bitfield.getNoms().length && !bitfield.getNoms()[index].equals(key)) {
				index++;
			}

			// The flag's bit is read as 0 or 1 and compared with the trimmed integer text, so a
			// condition like "flag:1" tests a set bit.
			int byteIndex = (int)Math.floor(index/8);
			short codedbits = BytesTools.parseshort(bitfield.Value[byteIndex]);
			int bitpos = 1 << (index-byteIndex*8); 
			boolean bitValue = (codedbits & bitpos) > 0;
			result = Integer.valueOf(bitValue ? 1 : 0).compareTo(Integer.parseInt(value.trim()));	

		}
		return result;
	}

	/**
	 * True when the current value differs from the old value. For a BitField only the bit for key
	 * is compared, and a key not in the field gives false. Strings use equals, audio compares both
	 * id and name, and any type not listed here reports no change.
	 */
	public static boolean hasChanged(Parametre parametre, String key) {
		if(parametre instanceof InfinitRangeByte) {
			if(((InfinitRangeByte)parametre).Value == ((InfinitRangeByte)parametre).getOldValue()) {
				return false;
			}
		} else if(parametre instanceof InfinitRangeInt) {
			if(((InfinitRangeInt)parametre).Value == ((InfinitRangeInt)parametre).getOldValue()) {
				return false;
			}		
		} else if(parametre instanceof RangeInt) {
			if(((RangeInt)parametre).Value == ((RangeInt)parametre).getOldValue()) {
				return false;
			}
		} else if(parametre instanceof RangeShort) {
			if(((RangeShort)parametre).Value == ((RangeShort)parametre).getOldValue()) {
				return false;
			}
		} else if(parametre instanceof RangeByte) {
			if(((RangeByte)parametre).Value == ((RangeByte)parametre).getOldValue()) {
				return false;
			}
		} else if(parametre instanceof Chaine) {
			Chaine chaine = ((Chaine)parametre);
			if(!chaine.Value.equals(chaine.getOldValue())) {
				return true;
			}
			return false;
		} else if(parametre instanceof Audio) {
			Audio audio = (Audio)parametre;
			if(audio.Value.getAudioID() == audio.getOldValue().getAudioID() &&
					audio.Value.getName().equals(audio.getOldValue().getName())) {
				return false;
			}
		} else if(parametre instanceof BoolValue) {
			BoolValue bool = ((BoolValue)parametre);
			if(bool.Value == bool.getOldValue()) {
				return false;
			}
		} else if(parametre instanceof BitField) {
			BitField bitfield = (BitField)parametre;			

			int index = 0;
			while(index < bitfield.getNoms().length && !bitfield.getNoms()[index].equals(key)) {
				index++;
			}

			if(index < bitfield.getNoms().length) {
				int byteIndex = (int)Math.floor(index/8);
				short codedbits = BytesTools.parseshort(bitfield.Value[byteIndex]);
				short oldCodedbits = BytesTools.parseshort(bitfield.getOldValue()[byteIndex]);
				short bitpos = (short)(1 << (index-byteIndex*8)); 
				if((codedbits & bitpos) > 0 && (oldCodedbits & bitpos) > 0) {
					return false;
				} else if((codedbits & bitpos) == 0 && (oldCodedbits & bitpos) == 0) {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * 
	 * @param parametre
	 * @param user
	 * @return
	 */
	public static boolean canSee(DisplayableParametre parametre, Utilisateur user, PojoCarte carte) {
		// Starts from the descriptor's visible level: a user sees the parameter when their level
		// is at least that level. An unparsable level hides it; for a single descriptor it parses
		// as Integer.MAX_VALUE. For a flag group a key not in the group also hides it. A registry
		// "VISIBLE" level then replaces that answer either way, e.g. level 3 with default "5" is
		// hidden until VISIBLE "2" shows it.
		if(parametre == null || user == null) {
			return false;
		}
		AbstractDescriptor desc = parametre.getSignature();
		boolean result = true;
		if(!(desc instanceof Descriptor)) {
			result = false;
			DescriptorBoolValue descBool = (DescriptorBoolValue)desc;

			for(int i=0; i<descBool.ClassOf.size(); i++) {
				BoolValue boolValue = descBool.ClassOf.get(i);

				if(boolValue.getNom().equalsIgnoreCase(parametre.getKey())) {
					try {
						int right = Integer.parseInt((String)descBool.getDefaultVisible().get(i));
						if(user.getLevel() >= right) {
							result = true;
						}
					} catch(Exception e) {
						//Right unaccessible : invisible
						Log.w(TAG, "read right not accessible for " + parametre.getKey());
					}
					break;
				}
			}
		} else {
			int right = StringUtils.parseInt(((Descriptor)desc).getDefaultVisible(), Integer.MAX_VALUE);
			if(user.getLevel() < right) {
				result = false;
			}
		}	

		RegParameter reg = parametre.getRegParameter();
		if(reg != null && !StringUtils.isNullOrEmpty(reg.registry)) {
			SharedPreferencesManager mgr = new SharedPreferencesManager(AbstractApplication.getInstance());
			mgr.SubKey = reg.registry;
			String rightStr = (String)mgr.Read("VISIBLE");
			if(!StringUtils.isNullOrEmpty(rightStr)) {

				int right = StringUtils.parseInt(rightStr, Integer.MAX_VALUE);
				if(user.getLevel() >= right) {
					result = true;
				} else {
					result = false;
				}
			}
		}

		// A "VISIBLESI" condition is checked only while the parameter is still visible, and its
		// result replaces the answer, so it can only hide.
		if(result && reg != null && !StringUtils.isNullOrEmpty(reg.registry)) {
			SharedPreferencesManager mgr = new SharedPreferencesManager(AbstractApplication.getInstance());
			mgr.SubKey = reg.registry;
			String rightStr = (String)mgr.Read("VISIBLESI");
			if(!StringUtils.isNullOrEmpty(rightStr)) {
				result = FicheManager.checkRelational(rightStr, carte.Fiche);
			}
		}

		return result;
	}

	/**
	 * 
	 * @param parametre
	 * @param user
	 * @return
	 */
	public static boolean canUpdate(DisplayableParametre parametre, Utilisateur user, PojoCarte carte) {
		// Updating requires seeing first, which also covers a null parameter or user.
		if(!FicheManager.canSee(parametre, user, carte)) {
			return false;
		}

		if(parametre == null || user == null) {
			return false;
		}

		// A card without a security code is never updatable, whatever the user's level.
		if(carte.CodeSecurite == null) {
			return false;
		}

		// Same level rules as canSee but on the modifiable level, and a registry "UPDATE" level
		// replaces the answer either way; there is no conditional counterpart to VISIBLESI here.
		AbstractDescriptor desc = parametre.getSignature();
		boolean result = true;
		if(!(desc instanceof Descriptor)) {
			result = false;
			DescriptorBoolValue descBool = (DescriptorBoolValue)desc;

			for(int i=0; i<descBool.ClassOf.size(); i++) {
				BoolValue boolValue = descBool.ClassOf.get(i);

				if(boolValue.getNom().equalsIgnoreCase(parametre.getKey())) {
					try {
						int right = Integer.parseInt((String)descBool.getDefaultModifiable().get(i));
						if(user.getLevel() >= right) {
							result = true;
						}
					} catch(Exception e) {
						//Right unaccessible : unmodifiable
						Log.w(TAG, "read right not accessible for " + parametre.getKey());
					}
					break;
				}
			}
		} else {
			int right = StringUtils.parseInt(((Descriptor)desc).getDefaultModifiable(), Integer.MAX_VALUE);
			if(user.getLevel() < right) {
				result = false;
			}
		}	

		RegParameter reg = parametre.getRegParameter();
		if(reg != null && !StringUtils.isNullOrEmpty(reg.registry)) {
			SharedPreferencesManager mgr = new SharedPreferencesManager(AbstractApplication.getInstance());
			mgr.SubKey = reg.registry;
			String rightStr = (String)mgr.Read("UPDATE");
			if(!StringUtils.isNullOrEmpty(rightStr)) {

				int right = StringUtils.parseInt(rightStr, Integer.MAX_VALUE);
				if(user.getLevel() >= right) {
					result = true;
				} else {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * 
	 * @param parametre
	 * @param user
	 * @return
	 */
	public static boolean canBulkUpdate(DisplayableParametre parametre, Utilisateur user, PojoCarte carte) {

		// parametre and user must be non-null here, as this method has no null check. A single
		// descriptor with a bulk level decides by that level alone, without calling canUpdate;
		// otherwise canUpdate decides.
		AbstractDescriptor desc = parametre.getSignature();
		boolean result = true;
		if((desc instanceof Descriptor)) {
			Descriptor ddesc = (Descriptor) desc;
			if(ddesc.getDefaultBulk() != null &&
					ddesc.getDefaultBulk().length() > 0) {
				int right = StringUtils.parseInt(ddesc.getDefaultBulk(), Integer.MAX_VALUE);
				if(user.getLevel() >= right) {
					result = true;
				} else {
					result = false;
				}
			} else {
				result = canUpdate(parametre, user, carte);
			}
		} else {
			result = canUpdate(parametre, user, carte);
		}

		RegParameter reg = parametre.getRegParameter();
		// The registry "BULKUPDATE" level is consulted only when the answer is still true, so it
		// can only withhold the right.
		if(result && reg != null && !StringUtils.isNullOrEmpty(reg.registry)) {
			SharedPreferencesManager mgr = new SharedPreferencesManager(AbstractApplication.getInstance());
			mgr.SubKey = reg.registry;
			String rightStr = (String)mgr.Read("BULKUPDATE");
			if(!StringUtils.isNullOrEmpty(rightStr)) {

				int right = StringUtils.parseInt(rightStr, Integer.MAX_VALUE);
				if(user.getLevel() >= right) {
					result = true;
				} else {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * "|" separates alternatives and "&" separates terms that must all hold. A term "cond?test"
	 * applies test only when cond holds, and otherwise leaves the alternative as it is. The result
	 * becomes true once any alternative holds and then stays true: "a:1|b:2" with a = 0 and b = 2
	 * gives true. An empty alternative list starts as true.
	 */
	public static boolean checkRelational(String condition, Fiche currentFiche) {

		String[] relations = condition.split("\\|");
		boolean visible = relations.length == 0;
		for(int j=0; j<relations.length; j++) {
			String[] ands = relations[j].split("\\&");
			boolean andCondition = true;

			for(int k=0; k<ands.length; k++) {					
				String andStr = ands[k];

				/** conditions facultatives (ex: aa<11&dab<8?as<350 veut dire : si aa < 11 alors dab < 8, sinon "dab" peut avoir n'importe quelle valeur) */
				if(andStr.indexOf("?") > 1) {
					String facultative = andStr.substring(0, andStr.indexOf("?"));
					String suite = andStr.substring(andStr.indexOf("?") + 1, andStr.length());
					boolean fac = FicheManager.checkRelationalCondition(facultative, currentFiche, true);
					if(fac) {
						// A false andCondition makes later terms skip evaluation, so one failed
						// term fails the whole alternative.
						andCondition = FicheManager.checkRelationalCondition(suite, currentFiche, andCondition);
					}
				} else {
					andCondition = FicheManager.checkRelationalCondition(andStr, currentFiche, andCondition);	
				}
			}

			if(visible || andCondition) {
				visible = true;
			} else {
				visible = false;
			}
		}

		return visible;
	}

	/**
	 * Operators are tried in the order "!:", ":", ">", "<"; "!:" must come first because it
	 * contains ":". The text before the operator is the parameter key and the text after is the
	 * literal compared. A term with none of these operators leaves the incoming result unchanged.
	 */
	private static boolean checkRelationalCondition(String andStr, Fiche currentFiche, boolean pAndCondition) {
		boolean andCondition = pAndCondition;
		/** diff */
		if(andStr.contains("!:")) {
			String[] values = andStr.split("!:");
			if(andCondition) {
				andCondition = FicheManager.checkRegistryVisibilityNEqu(values[0], values[1], currentFiche);
			}
		} 
		/** equals */
		else if(andStr.contains(":")) {
			String[] values = andStr.split(":");
			if(andCondition) {
				andCondition = FicheManager.checkRegistryVisibilityEqu(values[0], values[1], currentFiche);
			}
		} 
		/** superieur */
		else if(andStr.contains(">")) {
			String[] values = andStr.split(">");
			if(andCondition) {
				andCondition = FicheManager.checkRegistryVisibilitySup(values[0], values[1], currentFiche);
			}
		} 
		/** inferieur */
		else if(andStr.contains("<")) {
			String[] values = andStr.split("<");
			if(andCondition) {
				andCondition = FicheManager.checkRegistryVisibilityInf(values[0], values[1], currentFiche);
			}
		}

		return andCondition;
	}

	private static boolean checkRegistryVisibilityInf(String key, String val, Fiche currentFiche) {
		// A key with no parameter in the sheet makes the condition pass, so it does not hide or
		// forbid anything.
		Parametre toEval = getParam(key, currentFiche);
		if(toEval == null) {
			return true;
		}

		int result = compare(toEval, key, val);
		return result < 0;
	}

	private static boolean checkRegistryVisibilitySup(String key, String val, Fiche currentFiche) {
		// Passes when the value compares greater than the literal, or when the key is unknown.
		Parametre toEval = getParam(key, currentFiche);
		if(toEval == null) {
			return true;
		}

		int result = compare(toEval, key, val);
		return result > 0;
	}

	private static boolean checkRegistryVisibilityEqu(String key, String val, Fiche currentFiche) {
		// Passes when the value compares equal to the literal, or when the key is unknown.
		Parametre toEval = getParam(key, currentFiche);
		if(toEval == null) {
			return true;
		}

		int result = compare(toEval, key, val);
		return result == 0;
	}

	private static boolean checkRegistryVisibilityNEqu(String key, String val, Fiche currentFiche) {
		// Passes when the value compares different from the literal, or when the key is unknown.
		Parametre toEval = getParam(key, currentFiche);
		if(toEval == null) {
			return true;
		}

		int result = compare(toEval, key, val);
		return result != 0;
	}

	/**
	 * Copies each current Value into its old value, so hasChanged then reports false and
	 * resetValue restores these values. Parameters found in excepted, by equals, keep their
	 * earlier old value. Only the types listed below are marked.
	 */
	public static void markAllDoneExcept(Fiche fiche, List<? extends Parametre> excepted) {
		for (Parametre parametre : fiche.Parameters) {
			if(excepted.contains(parametre))
				continue;

			if(parametre instanceof Audio) {
				Audio param = (Audio)parametre;
				// The audio path is cleared before the snapshot, so compare afterwards treats the
				// audio by id again.
				param.Value.setPath(null);
				param.setOldValue(param.Value);
			} else if(parametre instanceof BitField) {
				BitField param = (BitField)parametre;
				param.setOldValue(param.Value);
			} else if(parametre instanceof Chaine) {
				Chaine param = (Chaine)parametre;
				param.setOldValue(param.Value);
			} else if(parametre instanceof Date) {
				Date param = (Date)parametre;
				param.setOldValue(param.Value);
			} else if(parametre instanceof RangeByte) {
				RangeByte param = (RangeByte)parametre;
				param.setOldValue(param.Value);
			} else if(parametre instanceof RangeInt) {
				RangeInt param = (RangeInt)parametre;
				param.setOldValue(param.Value);
			} else if(parametre instanceof RangeShort) {
				RangeShort param = (RangeShort)parametre;
				param.setOldValue(param.Value);
			}
		}
	}

	public static void markAllDone(Fiche fiche) {
		// An empty exception list marks every handled parameter.
		markAllDoneExcept(fiche, new ArrayList<SingleParametre>());
	}

	/**
	 * Builds five fixed slots, each with a name entry "mymoveonomN" (label "mymoveo.nom.N", up to
	 * 100 characters) and a language entry "mymoveolgN" (up to 2 characters). The visible level is
	 * "1" and the modifiable level is "2". A slot with no stored name shows empty text, except
	 * that slot 1's language defaults to "FR". Entries beyond five are not shown.
	 */
	public static ArrayList<DisplayableParametre> getDisplayMyMovEO(MyMovEOBeacon val) {
		int i;
		ArrayList<DisplayableParametre> retVal;
		List<MyMovEOName> lvCopy;
		MyMovEOName lvName;
		String lvNameStr;
		String lvLngStr;

		retVal = new ArrayList<>();

		// A copy of the list is read, so the beacon's list is not changed while the display
		// entries are built.
		lvCopy = new ArrayList<>(val.getNoms());
		for (i = 1; i <= 5; ++i)
		{
			lvNameStr = "";
			lvLngStr = (i == 1 ? "FR" : "");

			if (lvCopy.size() >= i)
			{
				lvName = lvCopy.get(i - 1);
				lvLngStr = lvName.getLangue();
				lvNameStr = lvName.getLibelle();
			}
			
			retVal.add(createMyMovEOParam("mymoveonom" + i, "mymoveo.nom." + i, lvNameStr, "1", "2", 100));
			retVal.add(createMyMovEOParam("mymoveolg" + i, "mymoveo.langue." + i, lvLngStr, "1", "2", 2));
		}

		return retVal;
	}

	/**
	 * Builds a display entry that is not attached to any Fiche: the descriptor's ClassOf and the
	 * parameter are two separate Chaine objects with the same initial value.
	 */
	private static DisplayableParametre createMyMovEOParam(String pKey, String pName, String pValue, String pVisible, String pWriteable, int pMaxLen)
	{
		Descriptor lvDescriptor = new Descriptor();
		lvDescriptor.setClassOf(new Chaine(pKey, pValue, pMaxLen));
		lvDescriptor.setDefaultLibelle(pName);
		lvDescriptor.setDefaultModifiable(pWriteable);
		lvDescriptor.setDefaultVisible(pVisible);

		Chaine lvParam = new Chaine(pKey, pValue, pMaxLen);

		return new DisplayableParametre(lvDescriptor, lvParam, null, pKey);
	}
}
