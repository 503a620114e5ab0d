/*
 * Turns an XML template stored in the app's assets into a flat list of parameter descriptors.
 * parse opens the asset, puts the pull parser on the root element and hands off to readTemplate,
 * which descends into each Parameters child; readParameters picks a type-specific reader for each
 * Parameter from its type attribute, and that reader builds a value object wrapped in a
 * descriptor. Every reader, and skip, is entered on the start tag it handles and returns with the
 * parser on that element's end tag, which is what keeps each caller's loop aligned. Any exception
 * stops the parse, and the descriptors collected up to that point are returned.
 */
package fr.zenbefen.blueeo.services.fiche;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.descriptors.AbstractDescriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.DescriptorBoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.BoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.Date;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeShort;
import fr.zenbefen.blueeo.services.AbstractApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FicheXMLParser {
    
    private final static String TAG = FicheXMLParser.class.getName();
    
    /**
     * Value every Date descriptor receives as its default-modifiable level, replacing whatever the
     * template declared.
     */
    private final static String SUPER_ADMIN_LVL = "5";

  /**
   * Static and shared by all instances: filled from the first context passed to getFromAssets and
   * reused for every later open.
   */
  public static AssetManager Templates;
    
    /**
     * Opens Path relative to the assets root; the caller owns the returned stream and must close
     * it.
     */
    private static InputStream getFromAssets(Context context, String Path) throws UnsupportedEncodingException, IOException {
        if (Templates == null) {
            Templates = context.getAssets();
        }
        InputStream inputStream = Templates.open(Path);
        return inputStream;
    }

  /**
   * Nom is an asset path. The returned list is never null: a missing asset, malformed XML or a
   * number that fails to parse in any reader is logged, and the list holds only the descriptors
   * added before the failure, possibly none.
   */
  public List<AbstractDescriptor> parse(String Nom) {
    List<AbstractDescriptor> entries = new ArrayList<AbstractDescriptor>();
    XmlPullParser parser = Xml.newPullParser();
    InputStream in = null;
    try {
      in = getFromAssets(AbstractApplication.getInstance(), Nom);
      // With namespaces off, getName returns raw tag names and attributes are looked up with a
      // null namespace, as every reader does.
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      // A null encoding lets the pull parser detect the encoding from the XML declaration or byte
      // order mark.
      parser.setInput(in, null);
      // Skips the prolog and whitespace to land on the root start tag, so readTemplate's loop
      // iterates over the root's children; it throws if the first significant event is not a tag.
      parser.nextTag();
      readTemplate(parser, entries);
    } catch (Exception e) {
      Log.e(TAG, "erreur ", e);
    } finally {
      // Runs whether or not parsing failed, so the asset stream is released on every path.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // close failure ignored
        }
      }
    }
    return entries;
  }

  /**
   * The loop stops at the first END_TAG that next() returns, meaning the root's end tag; this
   * holds only because readParameters and skip each consume their child up to its own end tag.
   */
  private void readTemplate(XmlPullParser parser, List<AbstractDescriptor> entries) throws XmlPullParserException, IOException {
    int eventType;
    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      // Only Parameters children are read; any other child is skipped with all its descendants.
      // Several Parameters sections all append to the same list in document order.
      if (name.equals("Parameters")) {
        readParameters(parser, entries);
      } else {
        skip(parser);
      }
    }
  }

  /**
   * Same loop pattern one level deeper: it ends on the Parameters end tag, and each Parameter
   * child is consumed completely by its reader or by skip.
   */
  private void readParameters(XmlPullParser parser, List<AbstractDescriptor> entries) throws XmlPullParserException, IOException {
    int eventType;
    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      if (parser.getName().equals("Parameter")) {
        AbstractDescriptor descr = null;
        // The constant is on the left of each equals, so a missing type attribute (null) matches
        // no branch and the element is skipped instead of throwing.
        String typ = parser.getAttributeValue(null, "type");
        if ("Chaine".equals(typ)) {
          descr = readParameterChaine(parser);
        } else if ("RangeInt".equals(typ)) {
          descr = readParameterRangeInt(parser);
        } else if ("RangeByte".equals(typ)) {
          descr = readParameterRangeByte(parser);
        } else if ("RangeShort".equals(typ)) {
          descr = readParameterRangeShort(parser);
        } else if ("InfinitRangeByte".equals(typ)) {
          descr = readParameterInfinitRangeByte(parser);
        } else if ("InfinitRangeInt".equals(typ)) {
          descr = readParameterInfinitRangeInt(parser);
        } else if ("Audio".equals(typ)) {
          descr = readParameterAudio(parser);
        } else if ("Date".equals(typ)) {
          descr = readParameterDate(parser);
        } else if ("BitField".equals(typ)) {
          // The only type whose descriptor holds lists, one entry per bit child, instead of a
          // single value.
          descr = readParameterBitField(parser);
        } else {
          // An unrecognised type is consumed whole, so the Parameters that follow still parse and
          // descr stays null.
          skip(parser);
        }
        // Only the skip branch leaves descr null; each reader above returns a new object.
        if (descr != null) {
          entries.add(descr);
        }
      } else {
        skip(parser);
      }
    }
  }

  /**
   * Consumes the current element and all its descendants by counting depth. For <a><b/></a> the
   * depth goes 1, 2 (start b), 1 (end b), 0 (end a) and stops there, leaving the parser on a's end
   * tag as the callers' loops expect.
   */
  private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }
    int depth = 1;
    while (depth != 0) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.START_TAG:
          depth++;
          break;
      }
    }
  }

  /**
   * Each bit child is read by readParameterBoolValue, and its four results are appended at the
   * same index of four parallel lists in document order. A bit without, for example, a
   * defaultLibelle child adds null at that index, which keeps the lists aligned. A BitField with
   * no bit children yields a descriptor with four empty lists.
   */
  private AbstractDescriptor readParameterBitField(XmlPullParser parser) throws XmlPullParserException, IOException {
    int eventType;
    DescriptorBoolValue descr = new DescriptorBoolValue();
    List<BoolValue> ClassOfs = new ArrayList<BoolValue>();
    List<String> DefaultLibelles = new ArrayList<String>();
    List<String> DefaultModifiables = new ArrayList<String>();
    List<String> DefaultShows = new ArrayList<String>();

    parser.require(XmlPullParser.START_TAG, null, "Parameter");
    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("bit")) {
        Descriptor leaf = readParameterBoolValue(parser);
        // readParameterBoolValue stores a BoolValue through setClassOf, so this cast depends on
        // getClassOf handing that same object back.
        ClassOfs.add((BoolValue) leaf.getClassOf());
        DefaultLibelles.add(leaf.getDefaultLibelle());
        DefaultModifiables.add(leaf.getDefaultModifiable());
        DefaultShows.add(leaf.getDefaultVisible());
      } else {
        skip(parser);
      }
    }

    descr.setDefaultLibelle(DefaultLibelles);
    descr.setDefaultModifiable(DefaultModifiables);
    descr.setDefaultVisible(DefaultShows);
    descr.ClassOf = ClassOfs;
    return descr;
  }

  /**
   * Entered on a bit tag, not a Parameter tag. The id, libelleON and libelleOFF attributes go onto
   * the BoolValue, and each default child is read as text. The returned Descriptor is only a
   * carrier that readParameterBitField unpacks; it is never added to the list by itself.
   */
  private Descriptor readParameterBoolValue(XmlPullParser parser) throws XmlPullParserException, IOException {
    int eventType;
    Descriptor descr = new Descriptor();
    String DefaultLibelle = null;
    String DefaultModifiable = null;
    String DefaultShow = null;
    Boolean MapValue = false;

    parser.require(XmlPullParser.START_TAG, null, "bit");
    String Id = parser.getAttributeValue(null, "id");
    String LibelleOn = parser.getAttributeValue(null, "libelleON");
    String LibelleOff = parser.getAttributeValue(null, "libelleOFF");
    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("defaultValue")) {
        // Compared with 1, so a text that parses to 1 gives true and any other number, such as 0
        // or 2, gives false; an absent defaultValue leaves false.
        MapValue = BytesTools.parseint(readLeaf(parser, "defaultValue")) == 1;
      } else if (name.equals("defaultLibelle")) {
        DefaultLibelle = readLeaf(parser, "defaultLibelle");
      } else if (name.equals("defaultShow")) {
        DefaultShow = readLeaf(parser, "defaultShow");
      } else if (name.equals("defaultModify")) {
        DefaultModifiable = readLeaf(parser, "defaultModify");
      } else {
        skip(parser);
      }
    }

    BoolValue leaf = new BoolValue(Id, MapValue);
    leaf.LibelleOn = LibelleOn;
    leaf.LibelleOff = LibelleOff;
    descr.setClassOf(leaf);
    descr.setDefaultModifiable(DefaultModifiable);
    descr.setDefaultVisible(DefaultShow);
    descr.setDefaultLibelle(DefaultLibelle);

    return descr;
  }

  /**
   * The default value is read with Long.parseLong, so an empty <defaultValue/> (read as "") or
   * non-numeric text throws NumberFormatException, which ends the whole parse in parse's catch.
   */
  private AbstractDescriptor readParameterDate(XmlPullParser parser) throws XmlPullParserException, IOException {
    int eventType;
    Descriptor descr = new Descriptor();

    String DefaultLibelle = null;
    String DefaultModifiable = null;
    String DefaultShow = null;
    long MapValue = 0L;

    parser.require(XmlPullParser.START_TAG, null, "Parameter");
    String Id = parser.getAttributeValue(null, "id");
    String ExportCsv = parser.getAttributeValue(null, "csvexport");
    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("defaultValue")) {
        MapValue = Long.parseLong(readLeaf(parser, "defaultValue"));
      } else if (name.equals("defaultLibelle")) {
        DefaultLibelle = readLeaf(parser, "defaultLibelle");
      } else if (name.equals("defaultShow")) {
        DefaultShow = readLeaf(parser, "defaultShow");
      } else if (name.equals("defaultModify")) {
        DefaultModifiable = readLeaf(parser, "defaultModify");
      } else {
        skip(parser);
      }
    }

    Date leaf = new Date(Id, MapValue);
    // Applied only when the attribute is present and non-empty. Boolean.parseBoolean is true only
    // for "true", ignoring case, so "1" or "yes" sets false.
    if (ExportCsv != null && ExportCsv.length() > 0) {
      leaf.setExportCsv(Boolean.parseBoolean(ExportCsv));
    }
    descr.setClassOf(leaf);
    descr.setDefaultModifiable(DefaultModifiable);
    descr.setDefaultVisible(DefaultShow);
    descr.setDefaultLibelle(DefaultLibelle);
    // Overwrites the value set a few lines above, so every Date descriptor ends with
    // SUPER_ADMIN_LVL whatever its defaultModify child says.
    descr.setDefaultModifiable(SUPER_ADMIN_LVL);

    return descr;
  }

  /**
   * The default comes from a nested audio element rather than a defaultValue child; with no audio
   * child MapValue stays null and the Audio is built with null. The notempty attribute is passed
   * on as is, null if absent.
   */
  private AbstractDescriptor readParameterAudio(XmlPullParser parser) throws XmlPullParserException, IOException {
    int eventType;
    Descriptor descr = new Descriptor();

    String DefaultLibelle = null;
    String DefaultModifiable = null;
    String DefaultShow = null;
    AudioFile MapValue = null;

    parser.require(XmlPullParser.START_TAG, null, "Parameter");
    String Id = parser.getAttributeValue(null, "id");
    String NotEmpty = parser.getAttributeValue(null, "notempty");
    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("defaultLibelle")) {
        DefaultLibelle = readLeaf(parser, "defaultLibelle");
      } else if (name.equals("defaultShow")) {
        DefaultShow = readLeaf(parser, "defaultShow");
      } else if (name.equals("defaultModify")) {
        DefaultModifiable = readLeaf(parser, "defaultModify");
      } else if (name.equals("audio")) {
        MapValue = readParameterAudioFile(parser);
      } else {
        skip(parser);
      }
    }

    Audio leaf = new Audio(Id, MapValue);
    leaf.setNotEmptyCondition(NotEmpty);
    descr.setClassOf(leaf);
    descr.setDefaultModifiable(DefaultModifiable);
    descr.setDefaultVisible(DefaultShow);
    descr.setDefaultLibelle(DefaultLibelle);

    return descr;
  }

  /**
   * Entered on an audio tag and returns on its end tag. A missing defaultid child leaves DefaultId
   * null, and it is still passed to BytesTools.parseint.
   */
  private AudioFile readParameterAudioFile(XmlPullParser parser) throws XmlPullParserException, IOException {
    int eventType;
    parser.require(XmlPullParser.START_TAG, null, "audio");
    String DefaultId = null;
    String Nom = null;
    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();

      if (name.equals("defaultid")) {
        DefaultId = readLeaf(parser, "defaultid");
      } else if (name.equals("nom")) {
        Nom = readLeaf(parser, "nom");
      } else {
        skip(parser);
      }
    }
    return new AudioFile(BytesTools.parseint(DefaultId), Nom);
  }

  /**
   * Like readParameterRangeInt plus an infvalue attribute, parsed as int and stored in the leaf's
   * infinitValue field. min, max and infvalue are parsed before the children are read, because
   * attributes are only available while the parser sits on the Parameter start tag.
   */
  private AbstractDescriptor readParameterInfinitRangeInt(XmlPullParser parser) throws XmlPullParserException, IOException {
    int eventType;
    Descriptor descr = new Descriptor();

    String DefaultLibelle = null;
    String DefaultModifiable = null;
    String DefaultShow = null;
    int MapValue = 0;

    parser.require(XmlPullParser.START_TAG, null, "Parameter");
    int Min = BytesTools.parseint(parser.getAttributeValue(null, "min"));
    int Max = BytesTools.parseint(parser.getAttributeValue(null, "max"));
    int infV = BytesTools.parseint(parser.getAttributeValue(null, "infvalue"));
    String Id = parser.getAttributeValue(null, "id");
    String ExportCsv = parser.getAttributeValue(null, "csvexport");
    String Unit = parser.getAttributeValue(null, "unit");
    String S = parser.getAttributeValue(null, "signed");

    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("defaultValue")) {
        MapValue = BytesTools.parseint(readLeaf(parser, "defaultValue"));
      } else if (name.equals("defaultLibelle")) {
        DefaultLibelle = readLeaf(parser, "defaultLibelle");
      } else if (name.equals("defaultShow")) {
        DefaultShow = readLeaf(parser, "defaultShow");
      } else if (name.equals("defaultModify")) {
        DefaultModifiable = readLeaf(parser, "defaultModify");
      } else {
        skip(parser);
      }
    }

    InfinitRangeInt leaf = new InfinitRangeInt(Id, MapValue, Min, Max);
    leaf.infinitValue = infV;
    // Unit is assigned only when the attribute exists, so otherwise the leaf keeps the value its
    // constructor gave it.
    if (Unit != null) {
      leaf.Unit = Unit;
    }
    // Only the exact text "1" makes the leaf signed; any other present value, such as "true", sets
    // it unsigned, and an absent attribute leaves the constructor's setting.
    if (S != null) {
      leaf.setSigned(S.equals("1"));
    }
    if (ExportCsv != null && ExportCsv.length() > 0) {
      leaf.setExportCsv(Boolean.parseBoolean(ExportCsv));
    }
    descr.setClassOf(leaf);
    descr.setDefaultModifiable(DefaultModifiable);
    descr.setDefaultVisible(DefaultShow);
    descr.setDefaultLibelle(DefaultLibelle);

    return descr;
  }


    /**
     * Byte-width version of readParameterInfinitRangeInt. min, max, infvalue and the default value
     * all go through BytesTools.parseByte, so the template's numbers must fit in whatever range
     * that method accepts.
     */
    private AbstractDescriptor readParameterInfinitRangeByte(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
        Descriptor descr = new Descriptor();

        String DefaultLibelle = null;
        String DefaultModifiable = null;
        String DefaultShow = null;
        byte MapValue = 0;

        parser.require(XmlPullParser.START_TAG, null, "Parameter");
        byte Min = BytesTools.parseByte(parser.getAttributeValue(null, "min"));
        byte Max = BytesTools.parseByte(parser.getAttributeValue(null, "max"));
        byte infV = BytesTools.parseByte(parser.getAttributeValue(null, "infvalue"));
        String Id = parser.getAttributeValue(null, "id");
        String Unit = parser.getAttributeValue(null, "unit");
        String S = parser.getAttributeValue(null, "signed");
        String ExportCsv = parser.getAttributeValue(null, "csvexport");

        while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("defaultValue")) {
                MapValue = BytesTools.parseByte(readLeaf(parser, "defaultValue"));
            } else if (name.equals("defaultLibelle")) {
                DefaultLibelle = readLeaf(parser, "defaultLibelle");
            } else if (name.equals("defaultShow")) {
                DefaultShow = readLeaf(parser, "defaultShow");
            } else if (name.equals("defaultModify")) {
                DefaultModifiable = readLeaf(parser, "defaultModify");
            } else {
                skip(parser);
            }
        }

        InfinitRangeByte leaf = new InfinitRangeByte(Id, MapValue, Min, Max);
        leaf.infinitValue = infV;
        if (Unit != null) {
            leaf.Unit = Unit;
        }
        if (S != null) {
            leaf.setSigned(S.equals("1"));
        }
        if (ExportCsv != null && ExportCsv.length() > 0) {
            leaf.setExportCsv(Boolean.parseBoolean(ExportCsv));
        }
        descr.setClassOf(leaf);
        descr.setDefaultModifiable(DefaultModifiable);
        descr.setDefaultVisible(DefaultShow);
        descr.setDefaultLibelle(DefaultLibelle);

        return descr;
    }
  
  /**
   * Short-width range with no infvalue attribute. min and max come from attributes and the default
   * from the defaultValue child, all through BytesTools.parseshort.
   */
  private AbstractDescriptor readParameterRangeShort(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
         Descriptor descr = new Descriptor();

    String DefaultLibelle = null;
    String DefaultModifiable = null;
    String DefaultShow = null;
    short MapValue = 0;
  
    parser.require(XmlPullParser.START_TAG, null, "Parameter");
    short Min = BytesTools.parseshort(parser.getAttributeValue(null, "min"));
    short Max = BytesTools.parseshort(parser.getAttributeValue(null, "max"));
    String Unit = parser.getAttributeValue(null, "unit");
    String S = parser.getAttributeValue(null, "signed");
    String Id = parser.getAttributeValue(null, "id");
    String ExportCsv = parser.getAttributeValue(null, "csvexport");

    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("defaultValue")) {
        MapValue = BytesTools.parseshort(readLeaf(parser, "defaultValue"));
      } else if (name.equals("defaultLibelle")) {
        DefaultLibelle = readLeaf(parser, "defaultLibelle");
      } else if (name.equals("defaultShow")) {
        DefaultShow = readLeaf(parser, "defaultShow");
      } else if (name.equals("defaultModify")) {
        DefaultModifiable = readLeaf(parser, "defaultModify");
      } else {
        skip(parser);
      }
    }

    RangeShort leaf = new RangeShort(Id, MapValue, Min, Max);
    if (Unit != null) {
      leaf.Unit = Unit;
    }
    if (S != null) {
      leaf.setSigned(S.equals("1"));
    }
    if (ExportCsv != null && ExportCsv.length() > 0) {
      leaf.setExportCsv(Boolean.parseBoolean(ExportCsv));
    }
    descr.setClassOf(leaf);
    descr.setDefaultModifiable(DefaultModifiable);
    descr.setDefaultVisible(DefaultShow);
    descr.setDefaultLibelle(DefaultLibelle);

    return descr;
  }
  
  /**
   * Byte-width range with no infvalue. It follows the same attribute, child and post-processing
   * steps as readParameterRangeShort and readParameterRangeInt.
   */
  private AbstractDescriptor readParameterRangeByte(XmlPullParser parser) throws NumberFormatException, XmlPullParserException, IOException {
    int eventType;
    Descriptor descr = new Descriptor();

    String DefaultLibelle = null;
    String DefaultModifiable = null;
    String DefaultShow = null;
    byte MapValue = 0;

    parser.require(XmlPullParser.START_TAG, null, "Parameter");
    byte Min = BytesTools.parseByte(parser.getAttributeValue(null, "min"));
    byte Max = BytesTools.parseByte(parser.getAttributeValue(null, "max"));
    String Id = parser.getAttributeValue(null, "id");
    String Unit = parser.getAttributeValue(null, "unit");
    String S = parser.getAttributeValue(null, "signed");
    String ExportCsv = parser.getAttributeValue(null, "csvexport");

    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("defaultValue")) {
        MapValue = BytesTools.parseByte(readLeaf(parser, "defaultValue"));
      } else if (name.equals("defaultLibelle")) {
        DefaultLibelle = readLeaf(parser, "defaultLibelle");
      } else if (name.equals("defaultShow")) {
        DefaultShow = readLeaf(parser, "defaultShow");
      } else if (name.equals("defaultModify")) {
        DefaultModifiable = readLeaf(parser, "defaultModify");
      } else {
        skip(parser);
      }
    }

    RangeByte leaf = new RangeByte(Id, MapValue, Min, Max);
    if (Unit != null) {
      leaf.Unit = Unit;
    }
    if (S != null) {
      leaf.setSigned(S.equals("1"));
    }
    if (ExportCsv != null && ExportCsv.length() > 0) {
      leaf.setExportCsv(Boolean.parseBoolean(ExportCsv));
    }
    descr.setClassOf(leaf);
    descr.setDefaultModifiable(DefaultModifiable);
    descr.setDefaultVisible(DefaultShow);
    descr.setDefaultLibelle(DefaultLibelle);

    return descr;
  }

  /**
   * Int-width range. MapValue stays 0 when there is no defaultValue child, and Min and Max are
   * read from attributes before the loop moves the parser off the start tag.
   */
  private AbstractDescriptor readParameterRangeInt(XmlPullParser parser) throws XmlPullParserException, IOException {
    int eventType;
    Descriptor descr = new Descriptor();

    String DefaultLibelle = null;
    String DefaultModifiable = null;
    String DefaultShow = null;
    int MapValue = 0;

    parser.require(XmlPullParser.START_TAG, null, "Parameter");
    int Min = BytesTools.parseint(parser.getAttributeValue(null, "min"));
    int Max = BytesTools.parseint(parser.getAttributeValue(null, "max"));
    String Id = parser.getAttributeValue(null, "id");
    String Unit = parser.getAttributeValue(null, "unit");
    String S = parser.getAttributeValue(null, "signed");
    String ExportCsv = parser.getAttributeValue(null, "csvexport");

    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("defaultValue")) {
        MapValue = BytesTools.parseint(readLeaf(parser, "defaultValue"));
      } else if (name.equals("defaultLibelle")) {
        DefaultLibelle = readLeaf(parser, "defaultLibelle");
      } else if (name.equals("defaultShow")) {
        DefaultShow = readLeaf(parser, "defaultShow");
      } else if (name.equals("defaultModify")) {
        DefaultModifiable = readLeaf(parser, "defaultModify");
      } else {
        skip(parser);
      }
    }

    RangeInt leaf = new RangeInt(Id, MapValue, Min, Max);
    if (Unit != null) {
      leaf.Unit = Unit;
    }
    if (S != null) {
      leaf.setSigned(S.equals("1"));
    }
    if (ExportCsv != null && ExportCsv.length() > 0) {
      leaf.setExportCsv(Boolean.parseBoolean(ExportCsv));
    }
    descr.setClassOf(leaf);
    descr.setDefaultModifiable(DefaultModifiable);
    descr.setDefaultVisible(DefaultShow);
    descr.setDefaultLibelle(DefaultLibelle);

    return descr;
  }


    /**
     * Text parameter. The char attribute goes through BytesTools.parseint into the Chaine
     * constructor. The default value is kept as raw text: null without a defaultValue child, ""
     * for an empty one. defaultBulk is read only for this type and set on the descriptor even when
     * it is null.
     */
    private AbstractDescriptor readParameterChaine(XmlPullParser parser) throws XmlPullParserException, IOException {
    int eventType;
    Descriptor descr = new Descriptor();

    String DefaultLibelle = null;
    String DefaultModifiable = null;
    String DefaultShow = null;
    String DefaultValue = null;

    parser.require(XmlPullParser.START_TAG, null, "Parameter");
    int Char = BytesTools.parseint(parser.getAttributeValue(null, "char"));
    String Id = parser.getAttributeValue(null, "id");
    String ExportCsv = parser.getAttributeValue(null, "csvexport");
    String DefaultBulk = parser.getAttributeValue(null, "defaultBulk");

    while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("defaultValue")) {
        DefaultValue = readLeaf(parser, "defaultValue");
      } else if (name.equals("defaultLibelle")) {
        DefaultLibelle = readLeaf(parser, "defaultLibelle");
      } else if (name.equals("defaultShow")) {
        DefaultShow = readLeaf(parser, "defaultShow");
      } else if (name.equals("defaultModify")) {
        DefaultModifiable = readLeaf(parser, "defaultModify");
      } else {
        skip(parser);
      }
    }

    Chaine chaine = new Chaine(Id, DefaultValue, Char);
    if (ExportCsv != null && ExportCsv.length() > 0) {
      chaine.setExportCsv(Boolean.parseBoolean(ExportCsv));
    }
    descr.setClassOf(chaine);
    descr.setDefaultModifiable(DefaultModifiable);
    descr.setDefaultVisible(DefaultShow);
    descr.setDefaultLibelle(DefaultLibelle);
    descr.setDefaultBulk(DefaultBulk);

    return descr;
  }

  /**
   * Requires the parser on tagName's start tag and leaves it on the matching end tag, so the
   * caller's next() continues with the following sibling. An element holding child elements fails
   * the second require and throws.
   */
  private String readLeaf(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, null, tagName);
    String title = readText(parser);
    parser.require(XmlPullParser.END_TAG, null, tagName);
    return title;
  }

  /**
   * For <nom>abc</nom> it returns "abc" and nextTag moves to </nom>. For <nom/> or <nom></nom> the
   * first next() already returns the end tag, so it returns "" and leaves the parser there, which
   * is where readLeaf expects it.
   */
  private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    String result = "";
    if (parser.next() == XmlPullParser.TEXT) {
      result = parser.getText();
      parser.nextTag();
    }
    return result;
  }
    
}
