package com.bravano.vvportal.manager;

public class ServiceHelper {
}
