/* Stand-in for the framework's XmlObjectCaster. */
package org.priledor.util.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

public class XmlObjectCaster {
	/**
	 * @return whether the object's schema type is the class's or, unless exact, derived from it
	 */
	public static boolean canCast(Class<? extends XmlObject> type,
			XmlObject xmlObject, boolean exact) {
		SchemaType target = XmlBeans.typeForClass(type);
		return exact ? xmlObject.schemaType() == target : target
				.isAssignableFrom(xmlObject.schemaType());
	}

	/**
	 * @return the object as the given type
	 */
	public static XmlObject cast(Class<? extends XmlObject> type,
			XmlObject xmlObject) {
		return type.cast(xmlObject);
	}
}
