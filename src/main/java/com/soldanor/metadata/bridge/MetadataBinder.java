/*
 * Builds, once per provider instance, a table that maps each ProviderMethod index to the Method
 * the provider class really implements for it. The constructor walks the @BindTo-annotated methods
 * declared on ProviderBindings, looks each one up on the provider's class, and applies one of
 * three rule sets chosen by the descriptor's CompatibilityMode. Some cases bind the method, some
 * only set a customization flag, some only report, and some throw LoaderException. After
 * construction the arrays are only read, through isBound, getBoundMethod, isCustomized and the
 * @BindTo lookup used by BoundWrapper. A binder built without a provider answers false or null to
 * every query.
 */
package com.soldanor.metadata.bridge;

import com.soldanor.adapter.loader.LoaderException;
import com.soldanor.adapters.metadata.LiteralBasedProvider;
import com.soldanor.init.Reporter;
import com.soldanor.init.StartupGuard;
import com.soldanor.interfaces.metadata.MetadataProvider;
import com.soldanor.interfaces.metadata.MetadataProviderAdapter;
import com.soldanor.values.ProviderWrapper;

import java.lang.reflect.Method;

/**
 * Binds the methods declared in {@link ProviderBindings} to the implementations found on a
 * {@link MetadataProvider}, if any.
 */
public class MetadataBinder {

    /**
     * Null only for the no-argument constructor; every query method tests it first, so the arrays
     * are never read in that state.
     */
    private final MetadataProvider provider;

    // Bound implementations, indexed by ProviderMethod index
    private final Method[] boundMethods;
    // Customization flags, indexed by ProviderMethod index
    private final boolean[] flags;

    /**
     * Creates a binder with no provider.
     */
    public MetadataBinder()
    {
        // With no provider the arrays stay null, and the null check in each accessor keeps them
        // from being dereferenced.
        this.provider = null;
        boundMethods = null;
        flags = null;
    }

    /**
     * Analyzes the given Metadata Provider to see if it provides implementations for each {@link ProviderMethod} and,
     * if so, stores the corresponding {@link Method}s.
     * 
     * @param provider
     *            an instance of {@link MetadataProvider}
     * @param adapterSetName
     *            for error reporting
     * @param reporter
     *            receives the outcome of the bindings
     * 
     * @throws LoaderException
     *             if the implementations found on the provider are not compatible with the bindings
     */
    public MetadataBinder(MetadataProvider provider, String adapterSetName, Reporter reporter) throws LoaderException {
        // Stored before analysis so the error text can name the provider's class; the same
        // instance is later wrapped by createWrapper.
        this.provider = provider;

        // Captures Bootstrap's active flag before binding; the last step of the constructor writes
        // its negation back when StartupGuard reports started.
        boolean verbose = Bootstrap.isActive();

        // Size the arrays on the highest method index
        int maxIdx = 0;
        // ProviderMethod indexes need not be contiguous, so the arrays are sized on the largest
        // index; for example indexes 0, 3 and 7 give length 8, and unused slots stay null or
        // false.
        for (ProviderMethod method : ProviderMethod.values() ) {
            if (ProviderMethod.index(method) > maxIdx) {
                maxIdx = ProviderMethod.index(method);
            }
        }
        // Slots hold null until a branch below binds a method; isBound and getBoundMethod rely on
        // null meaning unbound.
        boundMethods = new Method[maxIdx + 1];
        flags = new boolean[maxIdx + 1];

        // Analyze methods through annotation introspection
        for (Method staticBinding : ProviderBindings.class.getDeclaredMethods()) {
            // Methods of ProviderBindings without @BindTo are skipped; only the annotation's
            // ProviderMethod decides which slot a binding fills.
            BindTo binds = staticBinding.getAnnotation(BindTo.class);
            if (binds != null) {
            	ProviderMethod mappingDescriptor = binds.value();
            	// Looks up the provider's public method with the descriptor's name and the
            	// binding's parameter types; this may resolve to a default method of
            	// MetadataProvider or to an adapter's method when the provider class does not
            	// override it.
            	Method realMethod = findProviderMethodOn(
            					ProviderMethod.methodName(mappingDescriptor),
            					staticBinding.getParameterTypes(),
            					provider, reporter);
            	// OLD_VERSION: a matching method is bound only if the provider itself overrides it
            	// and does not also override the older signature; a missing method is simply left
            	// unbound.
            	if (ProviderMethod.compatibility(mappingDescriptor) == CompatibilityMode.OLD_VERSION) {
	            	// Include binding only if we found a matching implementation on the provider
	        		if (realMethod != null) {
	            		// Shared prefix for every message in this branch, built from the method
	            		// name and the provider's class name.
	            		final String MISSING_METHOD_ERROR = decodeString(-28490, -32545) + 
							ProviderMethod.methodName(mappingDescriptor) + decodeString(-28486, -149) + 
							provider.getClass().getName();
	            		
	                	// Return types must be identical, not merely assignable; any mismatch
	                	// aborts loading of the whole adapter set.
	                	if (realMethod.getReturnType() != staticBinding.getReturnType()) throw new LoaderException(
	                			MISSING_METHOD_ERROR + decodeString(-28488, 32024));
	            		
	            		// Resolving to the interface's own declaration is reported as an error and
	            		// fails loading.
	            		if (isDeclaredByProvider(realMethod)) {
	            			reporter.error(decodeString(-28500, -23523) + MISSING_METHOD_ERROR);
	            			throw new LoaderException(decodeString(-28482, 6239) + adapterSetName);
	            			
	            		} else if (isDeclaredByAdapter(realMethod)) {
	            			// An adapter's inherited implementation only warns and leaves the slot
	            			// unbound, so callers see isBound false.
	            			reporter.warn(MISSING_METHOD_ERROR + decodeString(-28483, -9192));
	            			
	            		} else {
		            		// Analyze the old MP
		                	Method oldMethod = findProviderMethodByName(ProviderMethod.methodName(mappingDescriptor), reporter);
		                	// The older signature is found by name alone on MetadataProvider, and
		                	// its parameter types are then used to see whether the provider
		                	// overrides it as well.
		                	assert oldMethod != null;
		                	assert isDeclaredByProvider(oldMethod);
		                	assert oldMethod.getReturnType() == realMethod.getReturnType();
		                	
		                	String coordinatingMethod = ProviderMethod.methodName(mappingDescriptor);
		        			// Same name with the older parameter list, looked up on the provider's
		        			// class.
		        			Method oldOldMethod = findProviderMethodOn(
	        								coordinatingMethod,
	        								oldMethod.getParameterTypes(), provider, reporter);
		                	if (oldOldMethod != null) {
		            			// The provider inherits only the interface's older version, so the
		            			// newer override is the one to bind.
		            			if (isDeclaredByProvider(oldOldMethod)) {
		            				reporter.info(MISSING_METHOD_ERROR + decodeString(-28507, 12356));
	            					boundMethods[ProviderMethod.index(mappingDescriptor)] = realMethod;
		            				
		            			} else if (isDeclaredByAdapter(oldOldMethod)) {
		            				// The older version comes from an adapter: logged at debug
		            				// level and nothing is bound.
		            				reporter.debug(MISSING_METHOD_ERROR + decodeString(-28489, 29908));
		            				
		            			} else {
		            				// Both the old and the older versions are implemented
		            				reporter.error(MISSING_METHOD_ERROR + decodeString(-28485, -10586));
		            				// The provider overrides both the newer and the older
		            				// signature, which is ambiguous, so loading fails after the
		            				// error report.
		            				throw new LoaderException(decodeString(-28509, 5130) + adapterSetName);
		            			}
		                	} else {
		                		// No older-signature method is reachable on the provider class, so
		                		// the newer override is bound.
		                		reporter.info(MISSING_METHOD_ERROR + decodeString(-28506, -20018));
		                		boundMethods[ProviderMethod.index(mappingDescriptor)] = realMethod;
		                	}
	            		}
	        		}
	        		
            	} else if (ProviderMethod.compatibility(mappingDescriptor) == CompatibilityMode.OLD_VERSION_SAME_ARGS) {
                	// Search of the interface method with the *same arguments*
                    Method oldOldMethod = findProviderMethod(ProviderMethod.methodName(mappingDescriptor),
                                                             staticBinding.getParameterTypes(), reporter);
                	// OLD_VERSION_SAME_ARGS: the interface must declare a method with the same
                	// arguments as the binding, and its return type must differ from the binding's
                	// or loading fails below.
                	assert oldOldMethod != null;
                	assert isDeclaredByProvider(oldOldMethod);
                	
                	// Message text naming the method and the provider's class, reused by the
                	// exceptions and the info report in this branch.
                	String blame = ProviderMethod.methodName(mappingDescriptor) + decodeString(-28505, -29522) + 
                			provider.getClass().getName();
            		// Identical return types would leave no way to tell the two versions apart, so
            		// this is treated as a loading error.
            		if (oldOldMethod.getReturnType() == staticBinding.getReturnType())
            			throw new LoaderException(decodeString(-28511, 31168) + blame);
            		
            		assert realMethod != null;
            		
            		// Provider's method has the interface's return type: it is the old version,
            		// and only a flag is set; nothing is bound in this case.
            		if (realMethod.getReturnType() == oldOldMethod.getReturnType()) {
            			// Customized only when implemented neither by the interface nor by a default adapter
	            		flags[ProviderMethod.index(mappingDescriptor)] = !(isDeclaredByProvider(realMethod) || isDeclaredByAdapter(realMethod));
	            		
            		} else {
	            		// Otherwise the provider's method must return exactly the binding's type
	            		// or loading fails; when it does, it is bound.
	            		if (realMethod.getReturnType() != staticBinding.getReturnType())
	                		throw new LoaderException(
	                				decodeString(-28493, 13569) + blame
	                						+ decodeString(-28487, 26536));

	            		assert !isDeclaredByProvider(realMethod);
	            		assert !isDeclaredByAdapter(realMethod);
	            		
                    	// Reports that the provider supplies the newer-typed method before it is
                    	// stored in its slot.
                    	reporter.info(decodeString(-28499, 4038) + blame + decodeString(-28508, 7855));
	            		boundMethods[ProviderMethod.index(mappingDescriptor)] = realMethod;
            		}
            		
            	} else {
            		// Any other mode: an absent method is silently left unbound.
            		if (realMethod != null) {
            			assert !isDeclaredByProvider(realMethod);
            			assert !isDeclaredByAdapter(realMethod);
            			
            			String blame = decodeString(-28512, -6135) + ProviderMethod.methodName(mappingDescriptor) + 
            					decodeString(-28505, -29522) + provider.getClass().getName();
            			// Assignability lets a provider narrow the return type; for example a
            			// binding returning Object accepts an implementation returning String, but
            			// not the reverse.
            			if (staticBinding.getReturnType().isAssignableFrom(realMethod.getReturnType())) {
            				reporter.debug(blame);
            				boundMethods[ProviderMethod.index(mappingDescriptor)] = realMethod;
            			} else {
            				// A return type not assignable to the binding's is reported at info
            				// level and left unbound instead of failing the load.
            				reporter.info(blame + decodeString(-28492, -25700));
            			}
            		}
            	}
            }
        }
        
        // Only when StartupGuard reports started is Bootstrap's flag rewritten, using the value
        // captured at the start.
        if (StartupGuard.isStarted()) Bootstrap.setActive(!verbose);
    }

    /** Returns the requested public method of the provider's class, or null when not found or not accessible. */
    private static Method findProviderMethodOn(String methodName, Class<?>[] parameterTypes, MetadataProvider provider, Reporter reporter) {

        // The runtime class is searched, not the declared interface, so overrides in the concrete
        // provider are found.
        final Class<? extends MetadataProvider> c = provider.getClass();

    	Method res;
    	try {
			// Class.getMethod searches public methods, including inherited ones and interface
			// default methods, which is why callers then test the declaring class.
			res = c.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException nsme) {
			return null;
			
		} catch (Error | RuntimeException ee) {
			// Reflection failures other than a missing method, such as a SecurityException or a
			// linkage Error, are reported and turned into null, so callers treat them like an
			// absent method.
			String blame = decodeString(-28494, -9683) + c.getCanonicalName();
			reporter.info(blame);
			blame = decodeString(-28495, -3585) + methodName;
			reporter.detail(blame);
	    	
			return null;
		}
    	
		return res;
    }

    /** Returns the last found method of {@link MetadataProvider} with the specified name.
     */
    private static Method findProviderMethodByName(String methodName, Reporter reporter) {
	    Method res = null;
		// Only methods declared on MetadataProvider itself are searched, matching by name and
		// ignoring parameter types.
		for (Method candidate : MetadataProvider.class.getDeclaredMethods()) {
			if (candidate.getName().equals(methodName)) {
				// A second match is reported as an error; with assertions off the loop continues
				// and the last match is returned.
				if (res != null) {
					reporter.error(decodeString(-28510, 9722) + methodName);
					assert false;
				}
		    	res = candidate;
			}
		}
		// No match reports an error and returns null; the caller's asserts are the only check on
		// that result.
		if (res == null) {
			reporter.error(decodeString(-28496, -16229) + methodName);
			assert false;
		}
		return res;
	}
    
    /** Returns the requested method declared by the {@link MetadataProvider} interface, or null. */
    private static Method findProviderMethod(String methodName, Class<?>[] parameterTypes, Reporter reporter)
    {
    	try {
			// getDeclaredMethod looks only at the interface's own declarations with the exact
			// parameter types, nothing inherited.
			return MetadataProvider.class.getDeclaredMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException nsme) {
			String blame = decodeString(-28491, -15703) + methodName;
			reporter.error(blame);
			assert false;
			
		} catch (Error | RuntimeException ee) {
			// Reflection errors are reported at info and detail level and fall through to the null
			// return.
			String blame = decodeString(-28484, -11160) + MetadataProvider.class.getCanonicalName();
			reporter.info(blame);
			blame = decodeString(-28481, 24554) + methodName;
			reporter.detail(blame);
		}
		
		return null;
    }
    
    /**
     * Says if the supplied method implementation is provided by the base {@link MetadataProvider} interface.
     */
    private static boolean isDeclaredByProvider(Method method) {
    	// True exactly when the method found on the provider class is the interface's own
    	// declaration, meaning the provider does not override it.
    	return method.getDeclaringClass().equals(MetadataProvider.class);
	}
    
    /**
     * Says if the supplied method implementation is provided by the {@link MetadataProviderAdapter} class or by
     * the {@link LiteralBasedProvider} class.
     */
    private static boolean isDeclaredByAdapter(Method method) {
    	Class<?> declaringClass = method.getDeclaringClass();
		// Equality, not assignability: a subclass of either adapter that overrides the method is
		// treated as the provider's own implementation.
		return declaringClass.equals(MetadataProviderAdapter.class) || declaringClass.equals(LiteralBasedProvider.class); 
	}


	/**
     * @param method
     *     the method mapping descriptor
     * @return
     *     true when the provider customizes this method 
     */
    public boolean isCustomized(ProviderMethod method) {
        // Flags are only ever set in the OLD_VERSION_SAME_ARGS branch, so asking about other modes
        // is a usage error caught by this assert.
        assert ProviderMethod.compatibility(method) == CompatibilityMode.OLD_VERSION_SAME_ARGS;
        
        // Checked before touching flags, which is null for a binder without a provider.
        if (provider == null) return false;        

        assert flags.length > ProviderMethod.index(method);        
        return flags[ProviderMethod.index(method)];
    }

    /**
     * Says if the supplied method has a bound implementation in the provider.
     * 
     * @param method
     *            the method mapping descriptor
     * 
     * @return true When the provider implements this method
     * @see #getBoundMethod(ProviderMethod)
     */
    public boolean isBound(ProviderMethod method) {
        // Bound means the constructor stored a Method in the slot; unbound descriptors and the
        // no-provider binder both answer false.
        if (provider == null) return false;        

        assert boundMethods.length > ProviderMethod.index(method);
        return boundMethods[ProviderMethod.index(method)] != null;
    }

    /**
     * Returns the {@link Method} that represents the binding with the implementation present in the
     * provider of the corresponding {@code ProviderMethod} item.
     * 
     * @param method
     *            the method mapping descriptor
     * 
     * @return the bound {@link Method}, or null when the supplied method has no bound implementation or
     *         the {@link MetadataBinder} has been created without a provider
     * @see #isBound(ProviderMethod)
     */
    public Method getBoundMethod(ProviderMethod method) {
        if (provider == null) return null;
        // Asserts the index lies within the array sized on the largest index when the binder was
        // built.
        assert boundMethods.length > ProviderMethod.index(method);
        return boundMethods[ProviderMethod.index(method)];
    }

    /**
     * @return
     *     null if no provider was setup
     */
    public ProviderWrapper createWrapper() {
        if (provider == null) return null;
        
        // Returns null with no provider; otherwise the plain wrapper is decorated with this binder
        // so calls can be routed to bound methods.
        ProviderWrapper detachedWrapper = ProviderWrapper.of(provider);
        return new BoundWrapper(this, detachedWrapper);
    }

    
    /**
     * @return
     * the current bound provider
     */
    public MetadataProvider getProvider() {
        return provider;
    }
    
    /**
     * Returns the bound method for the {@link BindTo} annotation of the supplied method, or null.
     */
    private Method resolveBoundMethod(Method providerTransfer) {
        // The @BindTo annotation on the given method picks the descriptor; methods without it
        // resolve to null.
        BindTo mapping =
                providerTransfer.getAnnotation(BindTo.class);
        return mapping != null ? getBoundMethod(mapping.value()) : null;
    }

    /**
     * Static entry point that lets other classes resolve a bound method through a binder without
     * calling the private instance method.
     */
    static Method boundMethodFor(MetadataBinder binder, Method method) {
        return binder.resolveBoundMethod(method);
    }

	private static String decodeString(int id, int key) {
		// The low 16 bits of id XOR the constant select the slot; for example id -28490 is
		// 0xFFFF90B6 and gives index 2, and every id used above falls within the 26 slots.
		int index = (id ^ 0xffff90b4) & 0xFFFF;
		// Each slot is computed at most once; later calls return the cached interned string.
		if (cache[index] == null) {
		    char[] s = string_table[index].toCharArray();
		    int u;
		    // The low byte of the entry's first character picks the starting value u from this
		    // fixed permutation, default covering 255.
		    switch (s[0] & 0x00FF) {
		        case 0: u = 67; break;
		        case 1: u = 201; break;
		        case 2: u = 152; break;
		        case 3: u = 95; break;
		        case 4: u = 254; break;
		        case 5: u = 40; break;
		        case 6: u = 68; break;
		        case 7: u = 151; break;
		        case 8: u = 8; break;
		        case 9: u = 252; break;
		        case 10: u = 129; break;
		        case 11: u = 157; break;
		        case 12: u = 91; break;
		        case 13: u = 13; break;
		        case 14: u = 176; break;
		        case 15: u = 29; break;
		        case 16: u = 50; break;
		        case 17: u = 197; break;
		        case 18: u = 119; break;
		        case 19: u = 0; break;
		        case 20: u = 53; break;
		        case 21: u = 78; break;
		        case 22: u = 58; break;
		        case 23: u = 130; break;
		        case 24: u = 239; break;
		        case 25: u = 159; break;
		        case 26: u = 71; break;
		        case 27: u = 173; break;
		        case 28: u = 4; break;
		        case 29: u = 214; break;
		        case 30: u = 106; break;
		        case 31: u = 142; break;
		        case 32: u = 202; break;
		        case 33: u = 192; break;
		        case 34: u = 177; break;
		        case 35: u = 69; break;
		        case 36: u = 76; break;
		        case 37: u = 62; break;
		        case 38: u = 172; break;
		        case 39: u = 190; break;
		        case 40: u = 94; break;
		        case 41: u = 126; break;
		        case 42: u = 224; break;
		        case 43: u = 33; break;
		        case 44: u = 79; break;
		        case 45: u = 166; break;
		        case 46: u = 213; break;
		        case 47: u = 104; break;
		        case 48: u = 110; break;
		        case 49: u = 208; break;
		        case 50: u = 205; break;
		        case 51: u = 87; break;
		        case 52: u = 41; break;
		        case 53: u = 121; break;
		        case 54: u = 251; break;
		        case 55: u = 24; break;
		        case 56: u = 163; break;
		        case 57: u = 57; break;
		        case 58: u = 186; break;
		        case 59: u = 181; break;
		        case 60: u = 209; break;
		        case 61: u = 11; break;
		        case 62: u = 228; break;
		        case 63: u = 111; break;
		        case 64: u = 27; break;
		        case 65: u = 101; break;
		        case 66: u = 183; break;
		        case 67: u = 240; break;
		        case 68: u = 55; break;
		        case 69: u = 233; break;
		        case 70: u = 156; break;
		        case 71: u = 148; break;
		        case 72: u = 153; break;
		        case 73: u = 64; break;
		        case 74: u = 14; break;
		        case 75: u = 1; break;
		        case 76: u = 219; break;
		        case 77: u = 72; break;
		        case 78: u = 229; break;
		        case 79: u = 138; break;
		        case 80: u = 236; break;
		        case 81: u = 216; break;
		        case 82: u = 88; break;
		        case 83: u = 9; break;
		        case 84: u = 238; break;
		        case 85: u = 75; break;
		        case 86: u = 17; break;
		        case 87: u = 73; break;
		        case 88: u = 123; break;
		        case 89: u = 66; break;
		        case 90: u = 12; break;
		        case 91: u = 231; break;
		        case 92: u = 180; break;
		        case 93: u = 212; break;
		        case 94: u = 61; break;
		        case 95: u = 237; break;
		        case 96: u = 132; break;
		        case 97: u = 30; break;
		        case 98: u = 43; break;
		        case 99: u = 36; break;
		        case 100: u = 136; break;
		        case 101: u = 195; break;
		        case 102: u = 10; break;
		        case 103: u = 246; break;
		        case 104: u = 218; break;
		        case 105: u = 225; break;
		        case 106: u = 133; break;
		        case 107: u = 2; break;
		        case 108: u = 227; break;
		        case 109: u = 204; break;
		        case 110: u = 247; break;
		        case 111: u = 124; break;
		        case 112: u = 105; break;
		        case 113: u = 26; break;
		        case 114: u = 59; break;
		        case 115: u = 175; break;
		        case 116: u = 102; break;
		        case 117: u = 32; break;
		        case 118: u = 5; break;
		        case 119: u = 44; break;
		        case 120: u = 114; break;
		        case 121: u = 107; break;
		        case 122: u = 42; break;
		        case 123: u = 141; break;
		        case 124: u = 196; break;
		        case 125: u = 70; break;
		        case 126: u = 167; break;
		        case 127: u = 178; break;
		        case 128: u = 248; break;
		        case 129: u = 96; break;
		        case 130: u = 250; break;
		        case 131: u = 93; break;
		        case 132: u = 253; break;
		        case 133: u = 131; break;
		        case 134: u = 145; break;
		        case 135: u = 97; break;
		        case 136: u = 160; break;
		        case 137: u = 215; break;
		        case 138: u = 203; break;
		        case 139: u = 137; break;
		        case 140: u = 46; break;
		        case 141: u = 174; break;
		        case 142: u = 54; break;
		        case 143: u = 207; break;
		        case 144: u = 47; break;
		        case 145: u = 7; break;
		        case 146: u = 171; break;
		        case 147: u = 56; break;
		        case 148: u = 80; break;
		        case 149: u = 146; break;
		        case 150: u = 117; break;
		        case 151: u = 191; break;
		        case 152: u = 147; break;
		        case 153: u = 82; break;
		        case 154: u = 35; break;
		        case 155: u = 206; break;
		        case 156: u = 170; break;
		        case 157: u = 244; break;
		        case 158: u = 168; break;
		        case 159: u = 210; break;
		        case 160: u = 122; break;
		        case 161: u = 120; break;
		        case 162: u = 188; break;
		        case 163: u = 255; break;
		        case 164: u = 98; break;
		        case 165: u = 51; break;
		        case 166: u = 109; break;
		        case 167: u = 83; break;
		        case 168: u = 134; break;
		        case 169: u = 60; break;
		        case 170: u = 52; break;
		        case 171: u = 135; break;
		        case 172: u = 199; break;
		        case 173: u = 242; break;
		        case 174: u = 161; break;
		        case 175: u = 77; break;
		        case 176: u = 6; break;
		        case 177: u = 125; break;
		        case 178: u = 116; break;
		        case 179: u = 86; break;
		        case 180: u = 245; break;
		        case 181: u = 155; break;
		        case 182: u = 150; break;
		        case 183: u = 249; break;
		        case 184: u = 115; break;
		        case 185: u = 189; break;
		        case 186: u = 162; break;
		        case 187: u = 31; break;
		        case 188: u = 169; break;
		        case 189: u = 20; break;
		        case 190: u = 139; break;
		        case 191: u = 100; break;
		        case 192: u = 34; break;
		        case 193: u = 99; break;
		        case 194: u = 217; break;
		        case 195: u = 89; break;
		        case 196: u = 48; break;
		        case 197: u = 22; break;
		        case 198: u = 18; break;
		        case 199: u = 223; break;
		        case 200: u = 226; break;
		        case 201: u = 74; break;
		        case 202: u = 81; break;
		        case 203: u = 92; break;
		        case 204: u = 28; break;
		        case 205: u = 118; break;
		        case 206: u = 103; break;
		        case 207: u = 200; break;
		        case 208: u = 16; break;
		        case 209: u = 149; break;
		        case 210: u = 185; break;
		        case 211: u = 25; break;
		        case 212: u = 194; break;
		        case 213: u = 184; break;
		        case 214: u = 15; break;
		        case 215: u = 193; break;
		        case 216: u = 127; break;
		        case 217: u = 45; break;
		        case 218: u = 235; break;
		        case 219: u = 164; break;
		        case 220: u = 63; break;
		        case 221: u = 112; break;
		        case 222: u = 85; break;
		        case 223: u = 158; break;
		        case 224: u = 222; break;
		        case 225: u = 241; break;
		        case 226: u = 221; break;
		        case 227: u = 65; break;
		        case 228: u = 234; break;
		        case 229: u = 37; break;
		        case 230: u = 143; break;
		        case 231: u = 182; break;
		        case 232: u = 84; break;
		        case 233: u = 140; break;
		        case 234: u = 211; break;
		        case 235: u = 154; break;
		        case 236: u = 230; break;
		        case 237: u = 198; break;
		        case 238: u = 220; break;
		        case 239: u = 108; break;
		        case 240: u = 243; break;
		        case 241: u = 39; break;
		        case 242: u = 49; break;
		        case 243: u = 90; break;
		        case 244: u = 23; break;
		        case 245: u = 165; break;
		        case 246: u = 128; break;
		        case 247: u = 38; break;
		        case 248: u = 21; break;
		        case 249: u = 113; break;
		        case 250: u = 187; break;
		        case 251: u = 3; break;
		        case 252: u = 144; break;
		        case 253: u = 179; break;
		        case 254: u = 232; break;
		        default: u = 19;
		    }
		    // Two running 8-bit values are derived from the key's low and high bytes minus u,
		    // wrapped into 0..255; for example low byte 10 with u 67 gives -57 + 256 = 199.
		    int j = (key & 0x00FF) - u;
		    if (j < 0) j += 256;
		    int k = ((key & 0xFFFF) >>> 8) - u;
		    if (k < 0) k += 256;
		    // Even positions use j and odd positions use k, so the two byte streams advance
		    // independently.
		    for (int i = 0; i < s.length; ++i) {
		        if (i % 2 == 0) {
		            s[i] = (char) (s[i] ^ j);
		            // After each character the running value is rotated right by three bits within
		            // 8 bits and mixed with the resulting character, so each step depends on all
		            // earlier ones and an entry must be processed from its start.
		            j = ((j >>> 3 | j << 5) ^ s[i]) & 0x00FF;
		        } else {
		            s[i] = (char) (s[i] ^ k);
		            k = ((k >>> 3 | k << 5) ^ s[i]) & 0x00FF;
		        }
		    }
		    // Interning lets equal results share one instance across calls.
		    cache[index] = new String(s).intern();
		}
		return cache[index];
	}

    /**
     * Filled once by the static block and indexed by decodeString.
     */
    private static final String[] string_table;
    /**
     * Per-slot results of decodeString, parallel to string_table and of the same length.
     */
    private static final String[] cache;

    static {
        // Entries from both blocks are appended in order through u, into at most 26 slots.
        String[] t = new String[26];
        int u = 0;
        // Two blocks of length-prefixed encrypted entries, each with its own key
        String s = "";
        int end = s.length();
        // Length of the first entry of the current block; each following entry's length is the
        // character stored just after the previous entry.
        char begin = '5';
        int key = 106;
        boolean lastBlock = false;
        int i = -1;
        // An empty block string ends the loop at once, leaving every slot null.
        while (end > 0) {
            i++;
            // i first steps past the length character, then the next begin characters form one
            // entry.
            char[] f = s.substring(i, i + begin).toCharArray();
            int k = 0;
            do {
                int mask;
                // The mask cycles with period seven over the entry's positions and is combined
                // with the block's key.
                switch (k % 7) {
                    case 0: mask = 110; break;
                    case 1: mask = 100; break;
                    case 2: mask = 13; break;
                    case 3: mask = 95; break;
                    case 4: mask = 105; break;
                    case 5: mask = 78; break;
                    default: mask = 32; break;
                }
                // Each character is XORed with key ^ mask; for example at k = 0 with key 106 the
                // value used is 106 ^ 110 = 4.
                f[k] = (char) (f[k] ^ (key ^ mask));
                k++;
            } while (k < f.length);
            t[u++] = new String(f).intern();
            // If data remains after this entry, the character at the new position is read as the
            // next length.
            if ((i += begin) < end) {
                begin = s.charAt(i);
                continue;
            }
            // After the second block has been consumed the loop stops; otherwise the state is
            // reset for it.
            if (lastBlock) {
                break;
            }
            // Second block: its own data, first length and key, with i restarting before position
            // 0.
            s = "";
            end = s.length();
            begin = '-';
            key = 29;
            lastBlock = true;
            i = -1;
        }
        // Published only after both blocks are read, so decodeString sees the complete table.
        string_table = t;
        // Every slot is pre-filled, and decodeString only computes a slot that still holds null.
        cache = new String[26];
        java.util.Arrays.fill(cache, "");
    }
    
}
