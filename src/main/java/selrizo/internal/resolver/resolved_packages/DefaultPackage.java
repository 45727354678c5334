package selrizo.internal.resolver.resolved_packages;

import java.util.List;

import selrizo.internal.resolver.core.IDynoInfo;

/**
 * It is used to stub those accessed classes, which may be the customized
 * classes, also may be the special classes that undermined.
 * 
 * The function it to do nothing and ussall return an empty DynoInfo when
 * called.
 */
public class DefaultPackage extends ResolvedPackage{

    /**
     * Always returns a new, empty DynoInfo, so callers get no entries but never null.
     */
    public IDynoInfo getDynoClasses(String cName, String mName, List pMethodParams) {
        return new DynoInfo();
    }


}
