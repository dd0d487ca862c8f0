package com.zentetec.msg.process;

//Recoder Data Message Persisting Interceptor
public class RecoderDataPersistingInterceptor extends PersistingInterceptor{

}
