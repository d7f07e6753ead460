// Stand-in for the target service SDK's credential provider: the stand-in service asks for no credentials.
package com.aliyun.credentials;

public class Client {
}
