package ru.jalnezo.simedpatientcommon.clinics.faq
