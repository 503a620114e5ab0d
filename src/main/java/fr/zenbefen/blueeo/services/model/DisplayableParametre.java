/*
 * Wraps a parameter, its descriptor and a key into the form shown on screen. The constructor
 * attaches the licence registry entry to the parameter under that key. The getters then build a
 * label, description and displayed value from descriptor defaults, registry overrides and string
 * resources. Labels and descriptions pass through getLibelleI18n, which turns a numeric string or
 * a resource name into localised text and otherwise returns the text itself.
 */
package fr.zenbefen.blueeo.services.model;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.domain.eop.descriptors.AbstractDescriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.DescriptorBoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.BoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.Date;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.licence.registry.RegParameter;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Parametre affichable au sein 
 * d'une combinaison : 
 * 	- descripteur de parametre <Descriptor ou DescriptorBoolValue> 
 * 	- parametre de type abstract <Parametre>
 * 	- parametre enregistré au sein de la licence < RegParameter > 
 * 
 */
public class DisplayableParametre  implements Serializable {


	private static final long serialVersionUID = -7511898955766879332L;
	private static final String TAG = DisplayableParametre.class.getCanonicalName();

	public String Prefix="";
	public String Suffix="";
	public String Regex =null;

	public Parametre getParam() {
		return param;
	}

	public String getKey() {
		return key;
	}

	public AbstractDescriptor getSignature() {
		return signature;
	}

	private final Parametre param;
	private final AbstractDescriptor signature;
	private final String key;

	/**
	 * The registry entry is attached only when both it and param are non-null; the label,
	 * description, value and registry getters need a non-null param.
	 */
	public DisplayableParametre(AbstractDescriptor signature, Parametre param, RegParameter regParameter, String key) {
		super();
		this.param = param;
		if (this.param != null && regParameter != null) {
			this.param.setRegParameter(regParameter,key);
		}
		this.signature = signature;
		this.key = key;

	}

	/**
	 * Null or blank input returns ""; the text is trimmed before lookup and in what is returned.
	 */
	public static String getLibelleI18n(String sLibelle){

		if(sLibelle == null) {
			sLibelle = "";
		}
		else {
			sLibelle = sLibelle.trim();
		}

		Resources resource = AbstractApplication.getInstance().getResources();

		if(StringUtils.isNullOrEmpty(sLibelle))
		{
			Log.w(TAG, "Null Libelle found");
			return "";
		}

		int resID = 0;
		try
		{
			// A label that parses as an int is used directly as a resource ID; non-numeric text,
			// or 0, falls through to the lookup by name.
			resID = Integer.parseInt(sLibelle);
		}
		catch (Exception ignore)
		{
			// libelle non numerique : recherche de la ressource par son nom
		}

		if(resID == 0)
		{
			// Resource names are looked up in the package matched from the running application's
			// class name, else the base package; getIdentifier gives 0 when the name is absent.
			if (AbstractApplication.getInstance().getClass().getName().contains("BlueEORetDApplication")) {
				resID = resource.getIdentifier(sLibelle, "string", "fr.zenbefen.blueeoretd");
			} else if (AbstractApplication.getInstance().getClass().getName().contains("BlueEOProdApplication")) {
				resID = resource.getIdentifier(sLibelle, "string", "fr.zenbefen.blueeoprod");
			}else if (AbstractApplication.getInstance().getClass().getName().contains("BlueEOBaliseApplication")) {
				resID = resource.getIdentifier(sLibelle, "string", "fr.zenbefen.blueeobalise");
			}
			else if (AbstractApplication.getInstance().getClass().getName().contains("BlueEORatpApplication")) {
				resID = resource.getIdentifier(sLibelle, "string", "fr.zenbefen.blueeoratp");
			}
			else if (AbstractApplication.getInstance().getClass().getName().contains("BlueEORatpagentApplication")) {
				resID = resource.getIdentifier(sLibelle, "string", "fr.zenbefen.blueeoratpagent");
			}
			else if (AbstractApplication.getInstance().getClass().getName().contains("BlueEOSncfApplication")) {
				resID = resource.getIdentifier(sLibelle, "string", "fr.zenbefen.blueeo.sncf");
			}
			else{
				resID = resource.getIdentifier(sLibelle, "string", "fr.zenbefen.blueeo");
			} 
		}

		// Only positive IDs are resolved, so unknown names, 0 and negative numbers return the
		// trimmed input, as does a failed getString.
		if(resID > 0)
		{
			try
			{
				sLibelle = resource.getString(resID);
			}
			catch (Exception ignored) {}
		}

		return sLibelle;
	}
	public String getLibelle() {


		String sLibelleBrut = "";
		/*
		 * Le libelle du parametre est obtenu par les params defaut descriptor
		 */

		if (this.signature instanceof DescriptorBoolValue) {
			// The label is the default at the same index as the ClassOf entry whose name equals
			// key; the loop does not stop, so the last match wins. Without a match "" is returned
			// and registry overrides are not consulted.
			DescriptorBoolValue desc = ((DescriptorBoolValue) this.signature);
			for (int i = 0; i < desc.ClassOf.size(); i++) {
				String nom = desc.ClassOf.get(i).getNom();
				if (this.key == null ? nom == null : this.key.equals(nom)) {
					sLibelleBrut = (String) desc.getDefaultLibelle().get(i);
				}
			}
			if (sLibelleBrut.length() == 0) {
				return "";
			}
		} else {
			// Any other signature is cast to Descriptor, so a different AbstractDescriptor subtype
			// throws ClassCastException.
			sLibelleBrut = ((Descriptor) this.signature).getDefaultLibelle();
		}

		/*
		 * Le libelle du parametre est ecrase par les params RegParameter
		 */

		RegParameter regParam =this.param.getRegParameter(this.key);
		// A non-empty registry label replaces the descriptor default.
		if(regParam != null  && !StringUtils.isNullOrEmpty(regParam.Libelle))
		{
			sLibelleBrut = regParam.Libelle;
		}

		// On verifie que le  libelle ne soit  pas de type i18n
		// Si c'est le cas on retourne la valeur i18n
		return getLibelleI18n(sLibelleBrut);
	}

	public String getDescription() {
		/*
		 * La description du parametre est ecrasee par les params RegParameter
		 */
		String sDescriptionBrut = "";

		RegParameter regParam =this.param.getRegParameter(this.key);

		// The description comes only from the registry entry; without one the result is "".
		if(regParam != null  && !StringUtils.isNullOrEmpty(regParam.description))
		{
			sDescriptionBrut = regParam.description;
		}
		// On verifie que la description ne soit  pas de type i18n
		// Si c'est le cas on retourne la valeur i18n
		return getLibelleI18n(sDescriptionBrut);
	}

	public String getValue(Context context) {
		String value = "";

		// The mapper resolves the value for this key; null leaves "".
		Object pValue = new ParametreDataMapper(context).getValue(this.param, this.key);
		if (pValue != null) {
			if (pValue instanceof Boolean) {
				if ((Boolean) pValue) {

					// Booleans show the app's lib_activate or lib_inactivate string, which must
					// exist since getString throws for id 0, replaced by the BoolValue's own
					// non-empty on/off label when the descriptor's class is a BoolValue.
					int id = context.getResources().getIdentifier("lib_activate", "string", context.getPackageName());
					value = context.getResources().getString(id);

					if (this.signature instanceof Descriptor) {

						if (((Descriptor) this.signature).getClassOf() instanceof BoolValue) {
							BoolValue bValue = (BoolValue) ((Descriptor) this.signature).getClassOf();
							if(!StringUtils.isNullOrEmpty(bValue.LibelleOn))
								value=getLibelleI18n(bValue.LibelleOn);
						}
					}
				} else {
					int id = context.getResources().getIdentifier("lib_inactivate", "string", context.getPackageName());
					value = context.getResources().getString(id);

					if (this.signature instanceof Descriptor) {

						if (((Descriptor) this.signature).getClassOf() instanceof BoolValue) {
							BoolValue bValue = (BoolValue) ((Descriptor) this.signature).getClassOf();
							if(!StringUtils.isNullOrEmpty(bValue.LibelleOff))
								value=getLibelleI18n(bValue.LibelleOff);
						}
					}
				}
			} else if (this.param instanceof Date) {
				Calendar date = Calendar.getInstance();
				// The date comes from the parameter's own Value in milliseconds, not from the
				// mapper result, shown as day/month/year in the default time zone.
				date.setTimeInMillis(((Date) this.param).Value);
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

				value = sdf.format(date.getTime());
			} else {
				// Any other type is shown with toString.
				value = pValue.toString();
			}
		}
		return value;
	}

	/**
	 * Attaches or reads the registry entry under this wrapper's key on the param object.
	 */
	public void setRegParameter(RegParameter regParameter) {
		this.param.setRegParameter(regParameter,this.getKey());

	}
	public RegParameter getRegParameter() {
		return this.param.getRegParameter(this.getKey());
	}

}
