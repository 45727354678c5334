/*
 * Reads the summary files under the bundle's summary folder and fills caller-supplied maps with
 * package, class, method, type and call-site records. Each loader builds a path from the summary
 * folder, an optional package-id folder and a fixed file name, then parses one record per line
 * into space-separated tokens. Classes and methods are keyed by package id and local id joined
 * through InfoDictionary.idKey. The relation loaders look up MethodInfo objects that
 * loadAllMethods created, so a package's methods must be loaded before its instantiation and
 * initialization links. Read failures are printed and end that load early.
 */
package selrizo.internal.rta.data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class DataReader {
	
	/**
	 * Local file-system path of the bundle's summary folder; every file this class opens lies
	 * under it.
	 */
	private String dataPath;
	private String fileSeparator = System.getProperty("file.separator");
	
	/**
	 * Resolves the summary folder inside the named bundle to a local URL and keeps its path; if
	 * that fails the message is printed and a RuntimeException stops the caller.
	 */
	private DataReader() {
		Bundle b = Platform.getBundle("edu.ohio-state.cse.presto.selrizo");
		try {
			dataPath = Platform.asLocalURL(Platform.find(b, new Path("summary"))).getPath();
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
			throw new RuntimeException("Exiting...");
		}
	}
	
	private static DataReader instance = null;
	/**
	 * One shared reader, created on the first call.
	 */
	public static DataReader v() {
		if (instance == null)
			instance = new DataReader();
		return instance;
	}
	
	/**
	 * Splits on space characters; consecutive spaces act as one separator, so no empty tokens
	 * appear and the array length equals the token count.
	 */
	private String[] parseTokens(String str, String delim) {
	    StringTokenizer st = new StringTokenizer(str, " ");
	    int count = st.countTokens();
	    String[] values = new String[count];
	    int i = 0;
	    while (st.hasMoreTokens()) {
	        values[i] = st.nextToken();
	        i++;
	    }
	    return values;
	}

	public void loadAllPackages(Map packageIdByName, Map packageNameById) {
	    String packagesFile = new StringBuffer(String.valueOf(dataPath)).append(fileSeparator).append("packages").toString();
	    try (BufferedReader in = new BufferedReader(new FileReader(packagesFile))) {
	        String str = "";
	        while ((str = in.readLine()) != null) {
	            // Each line is an id, a space, then the name, which is everything after the first
	            // space; "3 java.util" gives id 3 and name java.util.
	            String id = str.substring(0, str.indexOf(' '));
	            String name = str.substring(str.indexOf(' ') + 1);
	            // Both directions are filled, so a repeated id or name overwrites the entry from
	            // an earlier line.
	            packageIdByName.put(name, new Integer(id));
	            packageNameById.put(new Integer(id), name);
	        }
	    } catch (IOException ioe) {
	        // A missing or unreadable file leaves the maps holding whatever lines were read before
	        // the error.
	        ioe.printStackTrace();
	    }
	}

	public void loadAllMethods(final Integer packageId, Map methodInfos, Map methodInfosByClassId) {
	    // Per-package files live in a folder named by the package id, such as summary/12/methods.
	    String methodsFile = new StringBuffer(String.valueOf(dataPath)).append(fileSeparator).
	        append(packageId).append(fileSeparator).append("methods").toString();
	    try (BufferedReader in = new BufferedReader(new FileReader(methodsFile))) {
	        String str = "";
	        while ((str = in.readLine()) != null) {
	            // Layout: id, name, declaring package and class, return package and type,
	            // parameter count n, n package-type pairs, modifiers. For "5 foo 2 7 0 3 1 4 9 1"
	            // the one parameter is (4, 9) and modifiers come from index 7 + 2*1 = 9, giving 1.
	            String[] values = parseTokens(str, " ");
	            MethodInfo mi = new MethodInfo();
	            mi.setMethodId(Integer.parseInt(values[0]));
	            mi.setName(values[1]);
	            mi.setDeclaringPackageId(Integer.parseInt(values[2]));
	            mi.setDeclaringClassId(Integer.parseInt(values[3]));
	            mi.setReturnPackageId(Integer.parseInt(values[4]));
	            mi.setReturnTypeId(Integer.parseInt(values[5]));
	            int[][] param = new int[Integer.parseInt(values[6])][2];
	            for (int i = 0; i < param.length; i++) {
	                param[i][0] = Integer.parseInt(values[7 + 2 * i]);
	                param[i][1] = Integer.parseInt(values[8 + 2 * i]);
	            }
	            mi.setParamTypeIds(param);
	            mi.setModifiers(Integer.parseInt(values[7 + 2 * param.length]));
	            // Method and class ids are unique within their package only, so both keys hold the
	            // package id too.
	            methodInfos.put(InfoDictionary.idKey(packageId.intValue(), mi.getMethodId()), mi);
	            
	            // Add method to map by class
	            String classId = InfoDictionary.idKey(mi.getDeclaringPackageId(), mi.getDeclaringClassId());
	            // Maps a class key to a map from method name to the set of that name's methods, so
	            // overloads share one set; both levels are created on first use.
	            Map methodsByName = (Map)methodInfosByClassId.get(classId);
	            if(methodsByName == null) {
	            	methodsByName = new HashMap();
	            	methodInfosByClassId.put(classId, methodsByName);
	            }
	            
	            // Add method to map by name
	            String methodName = values[1];
	            Set methods = (Set)methodsByName.get(methodName);
	            if(methods == null) {
	            	methods = new HashSet();
	            	methodsByName.put(methodName, methods);
	            }
	            methods.add(mi);
	        }
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }
	}

	public void loadAllClasses(final Integer packageId, Map classInfos, Map classInfosByName) {
	    String classesFile = new StringBuffer(String.valueOf(dataPath)).append(fileSeparator).
	        append(packageId).append(fileSeparator).append("classes").toString();
	    try (BufferedReader in = new BufferedReader(new FileReader(classesFile))) {
	        String str = "";
	        while ((str = in.readLine()) != null) {
	            // Layout: id, name, super package and class, interface count n, n package-class
	            // pairs, then modifiers at index 2n + 5, which is index 5 when there are no
	            // interfaces.
	            String[] values = parseTokens(str, " ");
	            ClassInfo ci = new ClassInfo();
	            ci.setClassId(Integer.parseInt(values[0]));
	            // The package comes from the folder being read, not from the line.
	            ci.setPackageId(packageId.intValue());  // TODO could throw exception
	            ci.setCompleteName(values[1]);
	            ci.setSuperPackageId(Integer.parseInt(values[2]));
	            ci.setSuperClassId(Integer.parseInt(values[3]));
	            int[][] interf = new int[Integer.parseInt(values[4])][2];
	            for (int i = 0; i < interf.length; i++) {
	                interf[i][0] = Integer.parseInt(values[5 + 2 * i]);
	                interf[i][1] = Integer.parseInt(values[6 + 2 * i]);
	            }
	            ci.setInterfaceIds(interf);
	            ci.setModifiers(Integer.parseInt(values[2 * interf.length + 5]));
	            classInfos.put(InfoDictionary.idKey(packageId.intValue(), ci.getClassId()), ci);
	            classInfosByName.put(ci.getCompleteName(), ci);
	        }
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }
	}

	public void loadAllOtherTypes(Map types, Map typesByName) {
	    String typesFile = new StringBuffer(String.valueOf(dataPath)).append(fileSeparator).append("otherTypes").toString();
	    try (BufferedReader in = new BufferedReader(new FileReader(typesFile))) {
	        String str = "";
	        while ((str = in.readLine()) != null) {
	            String[] values = parseTokens(str, " ");
	            // Lines hold an id and a name; each type gets an empty package and simple name,
	            // the name as complete name, and true as last flag, and is reachable by both id
	            // and name.
	            ASTType cls = new ASTType("", values[1], "", true); // dummy package -
	            types.put(new Integer(values[0]), cls);				//	 complete - simple
	            typesByName.put(values[1], cls);//TODO check package values
	        }
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }
	}

	public void loadAllMethodInstantiatesClass(final Integer packageId, Map methodsInfos) {
	    String mthdInstClsFile = new StringBuffer(String.valueOf(dataPath)).append(fileSeparator).
	        append(packageId).append(fileSeparator).append("methodInstantiatesClass").toString();
	    try (BufferedReader in = new BufferedReader(new FileReader(mthdInstClsFile))) {
	        String str = "";
	        while ((str = in.readLine()) != null) {
	            String[] values = parseTokens(str, " ");
	            Integer methodId = new Integer(values[0]);
	            Integer classPkgId = new Integer(values[1]);
	            Integer classId = new Integer(values[2]);
	            // File method ids are local to this package, so methodsInfos must already hold
	            // this package's methods; a missing entry makes get return null and the next call
	            // throw NullPointerException.
	            MethodInfo mi = (MethodInfo)methodsInfos.get(InfoDictionary.idKey(packageId.intValue(), methodId.intValue()));
	            mi.setInstantiatedClassId(classPkgId, classId);
	        }
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }
	}

	public void loadAllMethodInitializesClass(final Integer packageId, Map methodsInfos) {
	    String mthdInitClsFile = new StringBuffer(String.valueOf(dataPath)).append(fileSeparator).
	        append(packageId).append(fileSeparator).append("methodInitializesClass").toString();
	    try (BufferedReader in = new BufferedReader(new FileReader(mthdInitClsFile))) {
	        String str = "";
	        while ((str = in.readLine()) != null) {
	            String[] values = parseTokens(str, " ");
	            Integer methodId = new Integer(values[0]);
	            Integer classPkgId = new Integer(values[1]);
	            Integer classId = new Integer(values[2]);
	            // Same three-field layout and lookup as loadAllMethodInstantiatesClass; here the
	            // class pair is recorded as initialized.
	            MethodInfo mi = (MethodInfo)methodsInfos.get(InfoDictionary.idKey(packageId.intValue(), methodId.intValue()));
	            mi.setInitializedClassId(classPkgId, classId);
	        }
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }
	}
	
	public void loadAllMethodHasCallSite(final Integer packageId, Map methodInfos) {
		String mthdHasCallSiteFile = new StringBuffer(String.valueOf(dataPath)).append(fileSeparator).
				append(packageId).append(fileSeparator).append("methodHasCallSite").toString();
		try (BufferedReader in = new BufferedReader(new FileReader(mthdHasCallSiteFile))) {
			String str = "";
			while ((str = in.readLine()) != null) {
				String[] values = parseTokens(str, " ");
				CallSiteInfo csi = new CallSiteInfo();
				// Layout: calling method id, var class package and id, target method package and
				// id, then a virtual flag.
				int methodId = Integer.parseInt(values[0]);
				// Fetched through the shared dictionary, which loads this package first if it is
				// not yet marked loaded.
				MethodInfo mi = InfoDictionary.v().getMethodInfoForId(methodId, packageId.intValue());
				csi.setPackageId(packageId.intValue());
				csi.setMethodId(methodId);
				int classPkgId = Integer.parseInt(values[1]);
				int classId = Integer.parseInt(values[2]);
				csi.setVarPackageId(classPkgId);
				csi.setVarClassId(classId);
				int targetPackageId = Integer.parseInt(values[3]);
				int targetMethodId = Integer.parseInt(values[4]);
				csi.setTargetPackageId(targetPackageId);
				csi.setTargetMethodId(targetMethodId);
				// Only the exact token "1" marks the call virtual; any other value counts as
				// non-virtual.
				csi.setVirtual(values[5].equals("1"));
				mi.setCallSite(csi);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

}
