/*
 * Converts between a flat byte record and a list of typed Parametre objects, using an ordered list
 * of descriptors as the record layout. transformByteArray walks the descriptors with a running
 * offset. For each one it reads that field's fixed width and builds a new parameter that copies
 * name, bounds, unit and flags from the descriptor's template object. toByteArray walks the same
 * descriptors and appends each parameter's encoding, so the two methods mirror each other and both
 * depend on parameters being in descriptor order. getValue turns one parameter into a displayable
 * value, using the injected Context only to look up the localized infinity label. A template type
 * outside the handled set stops either conversion with FicheFormatException.
 */
package fr.zenbefen.blueeo.data.entity.mapper;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import fr.zenbefen.blueeo.data.exception.FicheFormatException;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.data.utils.DataUtils;
import fr.zenbefen.blueeo.domain.eop.descriptors.AbstractDescriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.DescriptorBoolValue;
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ParametreDataMapper {

    /**
     * Log tag for the per-field traces in transformByteArray; logValue uses its own fixed tag
     * instead.
     */
    private static final String TAG = ParametreDataMapper.class.getName();

    /**
     * Only getValue uses it, to resolve the string resource shown for infinite values.
     */
    private final Context context;


    /**
     * Built through ParametreDataMapper_Factory; the mapper holds no other state than this
     * Context.
     */
    @Inject
    public ParametreDataMapper(Context context) {

        this.context = context;
    }


    /**
     * Transforms a byte array into a list of {@link Parametre} given a list of
     * {@link AbstractDescriptor} entity.
     *
     * @param rawData A byte array to transform into data object.
     * @param listeDesc The descriptors giving the layout of the byte array.
     * @return the list of parameters read from the byte array.
     */
    public List<Parametre> transformByteArray(byte[] rawData, List<AbstractDescriptor> listeDesc) throws UnsupportedEncodingException, FicheFormatException {

        List<Parametre> listParametre = new ArrayList<>();
        byte[] buffer;

        // Byte offset of the next field; it only moves forward, so fields are read strictly in
        // descriptor order with no gaps. Example: descriptors RangeByte, RangeShort, Audio are
        // read at offsets 0, 1 and 3 and consume 19 bytes.
        int curseurIndex = 0;
        for(AbstractDescriptor desc: listeDesc){
            if(desc instanceof DescriptorBoolValue){
                DescriptorBoolValue descBoolValue = (DescriptorBoolValue)desc;
                // A bit field takes descBoolValue.size() bytes and is kept raw; single flags are
                // decoded later by getValue.
                buffer = new byte[descBoolValue.size()];
                BytesTools.copy(rawData, curseurIndex, buffer, 0, buffer.length);
                curseurIndex += buffer.length;

                // Names are gathered in the order of ClassOf, so the index of a name is its bit
                // position within buffer.
                String[] nomBools = new String[descBoolValue.ClassOf.size()];
                for(int i=0;i<descBoolValue.ClassOf.size();i++) {
                    BoolValue boolValue = descBoolValue.ClassOf.get(i);
                    nomBools[i] =  boolValue.getNom();
                    Log.v(TAG, "   Param - "+boolValue.getNom()+" => "+boolValue.Value);
                }
                listParametre.add(new BitField(nomBools, buffer));
            }else{
                // Any descriptor that is not a DescriptorBoolValue must be a Descriptor, otherwise
                // this cast throws ClassCastException; its ClassOf object acts as a template
                // giving type, name, bounds and flags.
                Descriptor classOf = (Descriptor)desc;
                if(classOf.getClassOf() instanceof Chaine){
                    Chaine item = (Chaine)classOf.getClassOf();

                    // A string field is exactly getMaxLen() bytes wide, whatever the text inside.
                    buffer = new byte[item.getMaxLen()];
                    BytesTools.copy(rawData, curseurIndex, buffer, 0, buffer.length);
                    curseurIndex += buffer.length;
                    //le parametre de taille servira à faire du padding sur la valeur en écriture, alors qu'il est inutile en lecture
                    Chaine chaine = new Chaine(item.getNom(), BytesTools.toString(buffer), item.getMaxLen());
                    chaine.setExportCsv(item.getExportCsv());
                    Log.v(TAG, "   Param - "+chaine.getNom()+" => "+chaine.Value);
                    listParametre.add(chaine);
                }else if(classOf.getClassOf() instanceof InfinitRangeByte){
                    InfinitRangeByte item = (InfinitRangeByte)classOf.getClassOf();

                    // A single byte read straight from the array; an array ending before this
                    // offset throws ArrayIndexOutOfBoundsException.
                    byte value = rawData[curseurIndex];
                    curseurIndex++;

                    // The value is stored as read; unlike RangeInt and RangeShort no bound is
                    // applied here.
                    InfinitRangeByte param = new InfinitRangeByte(item.getNom(), value, item.getMin(), item.getMax());
                    param.Unit = item.Unit;
                    param.setSigned(item.isSigned());
                    param.setExportCsv(item.getExportCsv());

                    Log.v(TAG, "   Param - "+param.getNom()+" => "+param.Value);
                    listParametre.add(param);
                }else if(classOf.getClassOf() instanceof InfinitRangeInt){
                    InfinitRangeInt item = (InfinitRangeInt)classOf.getClassOf();

                    // Four bytes, decoded by BytesTools.toInt32.
                    buffer = new byte[4];
                    BytesTools.copy(rawData, curseurIndex, buffer, 0, buffer.length);
                    curseurIndex += buffer.length;

                    InfinitRangeInt param = new InfinitRangeInt(item.getNom(), BytesTools.toInt32(buffer), item.getMin(), item.getMax());
                    param.Unit = item.Unit;
                    param.setSigned(item.isSigned());
                    param.setExportCsv(item.getExportCsv());

                    Log.v(TAG, "   Param - "+param.getNom()+" => "+param.Value);
                    listParametre.add(param);
                }else if(classOf.getClassOf() instanceof RangeInt){
                    RangeInt item = (RangeInt)classOf.getClassOf();

                    buffer = new byte[4];
                    BytesTools.copy(rawData, curseurIndex, buffer, 0, buffer.length);
                    curseurIndex += buffer.length;

                    // Only the lower bound is enforced: with min 0 a decoded -5 becomes 0, while a
                    // value above max is kept as read.
                    int intNew = BytesTools.toInt32(buffer);
                    if(intNew < item.getMin()){
                        intNew = item.getMin();
                    }

                    RangeInt param = new RangeInt(item.getNom(), intNew, item.getMin(), item.getMax());
                    param.Unit = item.Unit;
                    param.setExportCsv(item.getExportCsv());
                    param.setSigned(item.isSigned());

                    Log.v(TAG, "   Param - "+param.getNom()+" => "+param.Value);
                    listParametre.add(param);
                }else if(classOf.getClassOf() instanceof RangeByte){
                    RangeByte item = (RangeByte)classOf.getClassOf();

                    byte value = rawData[curseurIndex];
                    curseurIndex++;

                    RangeByte param = new RangeByte(item.getNom(), value, item.getMin(), item.getMax());
                    param.Unit = item.Unit;
                    param.setSigned(item.isSigned());
                    param.setExportCsv(item.getExportCsv());

                    Log.v(TAG, "   Param - "+param.getNom()+" => "+param.Value);
                    listParametre.add(param);
                }else if(classOf.getClassOf() instanceof RangeShort){
                    RangeShort item = (RangeShort)classOf.getClassOf();

                    buffer = new byte[2];
                    BytesTools.copy(rawData, curseurIndex, buffer, 0, buffer.length);
                    curseurIndex += buffer.length;

                    // Two bytes, decoded by BytesTools.toInt16.
                    short value2Save = BytesTools.toInt16(buffer);
                    //si l'on se trouve en dehors, on remet la valeur minimum
                    if(!DataUtils.validateRangeShort(value2Save, item.getMin(), item.getMax(), item.isSigned())){
                        value2Save = item.getMin();
                    }

                    RangeShort param = new RangeShort(item.getNom(), value2Save, item.getMin(), item.getMax());
                    param.Unit = item.Unit;
                    param.setSigned(item.isSigned());
                    param.setExportCsv(item.getExportCsv());


                    Log.v(TAG, "   Param - "+param.getNom()+" => "+param.Value);
                    listParametre.add(param);
                }else if(classOf.getClassOf() instanceof Audio){
                    Audio item = (Audio)classOf.getClassOf();

                    // An audio field is 16 bytes: a 4-byte identifier followed by a 12-byte name,
                    // the same layout getNomenclature writes.
                    byte[] bufId = new byte[4];
                    byte[] bufNom = new byte[12];

                    BytesTools.copy(rawData, curseurIndex, bufId, 0, bufId.length);
                    BytesTools.copy(rawData, curseurIndex+4, bufNom, 0, bufNom.length);

                    curseurIndex += 4+12;

                    AudioFile af = new AudioFile(BytesTools.toInt32(bufId), BytesTools.toString(bufNom));

                    Audio param = new Audio(item.getNom(), af);
                    // Only the not-empty condition is carried over from the template; no unit,
                    // bounds or CSV flag are copied for audio.
                    param.setNotEmptyCondition(item.getNotEmptyCondition());

                    Log.v(TAG, "   Param - "+param.getNom()+" => "+param.Value.getAudioID()+"-"+param.Value.getName());
                    listParametre.add(param);
                }else if(classOf.getClassOf() instanceof Date){
                    Date item = (Date)classOf.getClassOf();

                    // Dates occupy 8 bytes decoded by BytesTools.toInt64; this branch writes no
                    // trace log.
                    byte[] bufLong = new byte[8];
                    BytesTools.copy(rawData, curseurIndex, bufLong, 0, bufLong.length);
                    curseurIndex += bufLong.length;

                    Date date = new Date(item.getNom(), BytesTools.toInt64(bufLong));

                    date.setExportCsv(item.getExportCsv());

                    listParametre.add(date);
                }else{
                    // A template type with no branch here stops the whole read, and the partly
                    // built list is discarded.
                    throw new FicheFormatException();
                }
            }
        }

        // One entry per descriptor, in the same order, which toByteArray relies on when it pairs
        // them by index.
        return listParametre;
    }

    /**
     * Transforms a list of {@link Parametre} into a byte array given a list of
     * {@link AbstractDescriptor} entity.
     *
     * @param listParametre A list to transform into data object.
     * @param listeDesc The descriptors giving the layout of the byte array.
     * @return byte array
     */
    public byte[] toByteArray(List<Parametre> listParametre, List<AbstractDescriptor> listeDesc) throws UnsupportedEncodingException, FicheFormatException {
        // Starts empty and grows by one field per descriptor; each step allocates a new array and
        // copies the bytes so far, so the output length is the sum of the field widths.
        byte[] rawData = new byte[0];

        byte[] buffer;

        // Parameter i is paired with descriptor i, so listParametre must follow descriptor order
        // and have at least as many entries; a parameter whose class differs from the template's
        // type throws ClassCastException at the casts below.
        for(int i=0;i<listeDesc.size();i++){
            AbstractDescriptor desc = listeDesc.get(i);
            if(desc instanceof DescriptorBoolValue){

                // The stored bytes are written back unchanged, keeping the width they were read
                // with.
                buffer = ((BitField)listParametre.get(i)).Value;
            }else{
                Descriptor classOf = (Descriptor)desc;
                if(classOf.getClassOf() instanceof Chaine){
                    Chaine item = (Chaine)listParametre.get(i);
                    this.logValue(item.getNom(), item.Value);

                    // The parameter's maxLen is passed as the target length, matching the fixed
                    // width transformByteArray reads for this field.
                    buffer = BytesTools.toBytes(item.Value, item.getMaxLen());
                }else if(classOf.getClassOf() instanceof InfinitRangeByte){
                    InfinitRangeByte item = (InfinitRangeByte)listParametre.get(i);
                    buffer = new byte[1];
                    buffer[0] = item.Value;

                    this.logValue(item.getNom(), item.Value);
                }else if(classOf.getClassOf() instanceof InfinitRangeInt){
                    InfinitRangeInt item = (InfinitRangeInt)listParametre.get(i);
                    // No range check is done on write; the value goes out as held.
                    buffer = BytesTools.toBytes(item.Value);

                    this.logValue(item.getNom(), item.Value);
                }else if(classOf.getClassOf() instanceof RangeInt){
                    RangeInt item = (RangeInt)listParametre.get(i);
                    buffer = BytesTools.toBytes(item.Value);

                    this.logValue(item.getNom(), item.Value);
                }else if(classOf.getClassOf() instanceof RangeByte){
                    RangeByte item = (RangeByte)listParametre.get(i);
                    buffer = new byte[1];
                    buffer[0] = item.Value;

                    this.logValue(item.getNom(), item.Value);
                }else if(classOf.getClassOf() instanceof RangeShort){
                    RangeShort item = (RangeShort)listParametre.get(i);
                    buffer = BytesTools.toBytes(item.Value);

                    this.logValue(item.getNom(), item.Value);
                }else if(classOf.getClassOf() instanceof Audio){
                    Audio item = (Audio)listParametre.get(i);
                    // The audio field is rebuilt as the 16-byte identifier-plus-name block.
                    buffer = getNomenclature(item.Value.getName(), BytesTools.toBytes(item.Value.getAudioID()));

                    this.logValue(item.getNom(), item.Value.getAudioID());
                }else if(classOf.getClassOf() instanceof Date){
                    Date item = (Date)listParametre.get(i);
                    buffer = BytesTools.toBytes(item.Value);

                    this.logValue(item.getNom(), item.Value);
                }else{
                    // Same rule as on read: an unhandled template type aborts the write.
                    throw new FicheFormatException();
                }
            }


            byte[] tmpByte = new byte[rawData.length+buffer.length];
            BytesTools.copy(rawData, 0, tmpByte, 0, rawData.length);
            BytesTools.copy(buffer, 0, tmpByte, rawData.length, buffer.length);
            rawData = tmpByte;
        }

        return rawData;
    }


    /**
     * Trace helper for toByteArray: nothing is logged when the name is null, and a null value is
     * shown as NO VALUE rather than failing on toString.
     */
    private void logValue(String nom, Object val){
        if(nom != null){
            if(val == null){
                Log.v("FICHEDATA", "Param " + nom + " : NO VALUE");
            }else{
                Log.v("FICHEDATA", "Param " + nom + " : " + val.toString());
            }
        }
    }


    /**
     * Returns the number, string, audio name or date held by the parameter, a localized label for
     * infinity, one flag for a BitField, or null for any other type. suffixNom is used only for
     * BitField, where it picks the flag by name.
     */
    public Object getValue(Parametre parametre, String suffixNom){
        Resources resources = context.getResources();

        if(parametre instanceof InfinitRangeByte){
            InfinitRangeByte param = (InfinitRangeByte)parametre;
            byte value2Display;
            value2Display = (byte)param.Value;
            //si l'infini est géré, on l'indique
            if(param.Value == param.infinitValue){
                // The label is a string resource named infinit, looked up by name in the app's
                // package.
                return resources.getString(resources.getIdentifier("infinit", "string", context.getPackageName()));
            }else{
                return value2Display;
            }
        }else if(parametre instanceof InfinitRangeInt){
            InfinitRangeInt param = (InfinitRangeInt)parametre;
            int value2Display;
            value2Display = param.Value;
            //si l'infini est géré, on l'indique
            if(param.Value == param.infinitValue){
                return resources.getString(resources.getIdentifier("infinit", "string", context.getPackageName()));
            }else{
                return value2Display;
            }
        }else if(parametre instanceof RangeInt){
            RangeInt param = (RangeInt)parametre;
            return param.Value;
        }else if(parametre instanceof RangeShort){
            RangeShort param = (RangeShort)parametre;
            return param.Value;
        }else if(parametre instanceof RangeByte){
            RangeByte param = (RangeByte)parametre;
            return param.Value;
        }else if(parametre instanceof Chaine){
            Chaine param = (Chaine)parametre;
            return param.Value;
        }else if(parametre instanceof Audio){
            Audio param = (Audio)parametre;
            // Only the audio name is returned, not its identifier.
            return param.Value.getName();
        }else if(parametre instanceof BoolValue){
            BoolValue param = (BoolValue)parametre;
            return param.Value;
        }else if(parametre instanceof Date){
            Date param = (Date)parametre;
            return param.Value;
        }else if(parametre instanceof BitField){
            BitField param = (BitField)parametre;

            // Linear search for suffixNom among the flag names; String.equals gives false for a
            // null suffixNom, so null matches nothing.
            int i=0;
            for(;i<param.getNoms().length;i++){
                if(param.getNoms()[i].equals(suffixNom)){
                    break;
                }
            }

            // An unknown name reads as an unset flag rather than an error.
            if(i == param.getNoms().length){
                return false;
            }

            // Flag i lives in byte i/8 at bit i%8, counted from the least significant bit.
            // Example: i=10 selects byte 1 and mask 1<<2 = 4.
            int selectedByte = (int)Math.floor((double)i/8);

            // The byte goes through BytesTools.parseshort before masking, and a positive result
            // means the flag is set.
            if((BytesTools.parseshort(param.Value[selectedByte]) & (short) (1 <<(i - selectedByte * 8))) > 0){
                return true;
            }else{
                return false;
            }
        }else{
            return null;
        }
    }


    /**
     * Convert Code and Name into a 16 bytes array
     * @param name the audio name, written on 12 bytes after the identifier
     * @param identifiant the 4 bytes identifier, may be null
     * @return the 16 bytes array
     * @throws UnsupportedEncodingException
     */
    private byte[] getNomenclature(String name, byte[] identifiant) throws UnsupportedEncodingException {
        // New Java arrays start at zero, so a null identifiant leaves bytes 0 to 3 at zero.
        byte[] nomenclature = new byte[16];
        byte[] tmp;
        // Only its length, 12, is used, as the target length for the encoded name.
        byte[] buffer = new byte[12];

        tmp = BytesTools.toBytes(name, buffer.length);
        if(identifiant != null){
            BytesTools.copy(identifiant, 0, nomenclature, 0, identifiant.length);
        }
        // The name goes right after the 4-byte identifier, at offset 4.
        BytesTools.copy(tmp, 0, nomenclature, 4, tmp.length);

        return nomenclature;
    }

}
