/*
 * Base class for asynchronous HTTP callbacks. When an anonymous subclass is constructed, the
 * concrete type argument T is read by reflection and stored in mType. A failed call reports to
 * onError and a parsed result goes to onResponse.
 */
package com.rendavan.http;

import com.squareup.okhttp.Request;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ResultCallback<T>  {
    public Type mType;

    public ResultCallback() {
        mType = getSuperclassTypeParameter(getClass());
    }

    /**
     * Returns the first type argument of the direct generic superclass, so
     * ResultCallback<ResponseObject<UserEntity>> yields ResponseObject<UserEntity>. A raw subclass
     * has a plain Class as its superclass and throws.
     */
    static Type getSuperclassTypeParameter(Class<?> subcalss) {
        Type superclass = subcalss.getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Miss type");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return parameterized.getActualTypeArguments()[0];
    }
    public abstract void onError(Request request, Exception e);
    public abstract void onResponse(T response);
}
