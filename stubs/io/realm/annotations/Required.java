// Stands in for Realm's @Required (io.realm.annotations.Required): marks a field meant never to be null (not checked here).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Required {
}
